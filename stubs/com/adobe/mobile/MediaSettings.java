// Stand-in for the analytics SDK's MediaSettings class, which is not part of this build: the
// settings of one tracked video, with only the members the app uses.
package com.adobe.mobile;

public class MediaSettings {
    public final String name;
    public final double length;
    public final String playerName;
    public final String playerID;
    public String milestones;
    public boolean segmentByMilestones;
    public int completeCloseOffsetThreshold;

    MediaSettings(String name, double length, String playerName, String playerID) {
        this.name = name;
        this.length = length;
        this.playerName = playerName;
        this.playerID = playerID;
    }

    @Override
    public String toString() {
        return name + " (" + length + " s, " + playerName + "/" + playerID + ", milestones " + milestones
                + (segmentByMilestones ? " segmented" : "") + ", close offset " + completeCloseOffsetThreshold + ")";
    }
}
