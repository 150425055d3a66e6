/*
 * Feeds the drawer's RecyclerView: position 0 is a profile header showing the signed-in user's
 * name and email, positions 1 to n show the n label and Uri pairs, and one final row uses the
 * layout without a divider. getItemViewType returns layout resource ids, which onCreateViewHolder
 * inflates directly and onBindViewHolder switches on. Taps on link rows open their Uri, and a tap
 * on the header opens the profile screen.
 */
package pl.evdedex.metro.preflightview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.List;

import pl.evdedex.metro.R;
import pl.evdedex.metro.utils.UriUtils;

public class PreflightDrawerAdapter extends RecyclerView.Adapter<PreflightDrawerAdapter.ViewHolder>
{
    /**
     * Kept as the caller's list; rows read it at index position-1 both when binding and when
     * clicked.
     */
    private final List<Pair<String, Uri>> _dataset;
    /**
     * Must be an Activity, because the header click casts it to one.
     */
    private final Context _context;

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView _textView;

        public ViewHolder(View view)
        {
            super(view);
            // The lookup runs within the view passed in, which onCreateViewHolder sets to an inner
            // layout rather than the inflated root.
            _textView = (TextView)view.findViewById(R.id.item_text);
        }
    }

    public static class ProfileViewHolder extends ViewHolder
    {
        public final TextView _profileName;
        public final TextView _profileEmail;
        public final ImageView _profilePic;

        public ProfileViewHolder(View view)
        {
            // The superclass constructor also looks up item_text, within the profile layout in
            // this case.
            super(view);
            _profilePic = (ImageView)view.findViewById(R.id.drawer_list_profile_picture);
            _profileName = (TextView)view.findViewById(R.id.item_profile_name);
            _profileEmail = (TextView)view.findViewById(R.id.item_profile_email);
        }
    }

    public PreflightDrawerAdapter(List<Pair<String, Uri>> myDataset, Context context)
    {
        _dataset = myDataset;
        _context = context;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Position 0 is tested first, so with an empty dataset the count is 2, position 0 is the
        // header and position 1 the row without a line. With three entries the count is 5,
        // positions 1 to 3 use drawer_list_item and position 4 uses the layout without a line.
        if(position == 0)
        {
            return R.layout.drawer_list_profile_item;
        }

        if(position == getItemCount() - 1)
        {
            return R.layout.drawer_list_item_without_line;
        }
        else
        {
            return R.layout.drawer_list_item;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // viewType is a layout id from getItemViewType, so it is inflated as is; attachToRoot is
        // false because the RecyclerView adds the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        ViewHolder holder;

        if(viewType == R.layout.drawer_list_profile_item)
        {
            LinearLayout layout = (LinearLayout)v.findViewById(R.id.drawer_profile_layout);
            holder = new ProfileViewHolder(layout);
        }
        else
        {
            RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.drawer_list_item_layout);
            holder = new ViewHolder(layout);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        switch(getItemViewType(position))
        {
        case R.layout.drawer_list_item:
            holder._textView.setText(_dataset.get(position-1).first);
            // position is captured at bind time, so a click reads the dataset entry for the
            // position the row was bound at.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    UriUtils.handleUri(null, _dataset.get(position-1).second, false);
                }
            });
            break;
        case R.layout.drawer_list_profile_item:
            final ProfileViewHolder profileHolder = (ProfileViewHolder)holder;
            // Read from the shared auth manager on each bind, so rebinding picks up the current
            // user.
            AdobeAuthUserProfile userProfile = AdobeAuthManager.sharedAuthManager().getUserProfile();
            profileHolder._profileName.setText(userProfile.getDisplayName());
            profileHolder._profileEmail.setText(userProfile.getEmail());
            profileHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PreflightNavigator.goToProfileActivity((Activity)_context);
                }
            });

            updateProfilePicture();

            break;
        }
    }

    private void updateProfilePicture()
    {

    }

    @Override
    public int getItemCount()
    {
        // One extra row for the profile header and one for the last item without a divider line
        return _dataset.size()+2;
    }
}
