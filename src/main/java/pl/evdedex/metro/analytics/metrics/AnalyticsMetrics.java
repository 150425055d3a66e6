/*
 * Keeps analytics values in a concurrent map, keyed by a subclass prefix plus a field name.
 * setData stores non-null values and removes the key for null or blank strings, which
 * ConcurrentHashMap would reject or which carry nothing. getMapForObject returns the live map, not
 * a copy.
 */
package pl.evdedex.metro.analytics.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class AnalyticsMetrics {

    protected Map<String, Object> _metrics = new ConcurrentHashMap<>();

    public Object getData(String name) {
        return _metrics.get(getPrefix() + name);
    }

    public void setData(String name, Object value){
        if(value == null || (value instanceof String && ((String)value).trim().isEmpty())){
            _metrics.remove(getPrefix() + name);
        }
        else{
            _metrics.put(getPrefix() + name, value);
        }
    }

    protected void clearMetrics(){
        _metrics.clear();
    }

    public Map<String, Object> getMapForObject(){
        return _metrics;
    }

    public String getPageName(){
        Object pageName = getData("name");
        // Any non-String value, such as an enum or a number stored under "name", yields null here.
        pageName = pageName instanceof String ? (String)pageName : null;
        return (String)pageName;
    }

    public abstract String getPrefix();
}
