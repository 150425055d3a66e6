package pl.evdedex.metro.preflightview;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.model.preflight.MasterAccount;
import pl.evdedex.metro.model.preflight.PreflightPublication;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * The projects the signed-in user may preview: the publications of each master account that
 * PreflightModel keeps, with the account's title under the name. The accounts are fetched again
 * each time the fragment resumes. Choosing a project stores its id (pref "PreflightPublication",
 * which MainApplication.getPublication reads) and opens it in CollectionActivity.
 */
public class PreflightProjectsFragment extends ListFragment {
    @Inject PreflightModel _preflightModel;
    @Inject PreferencesService _preferencesService;
    @Inject ThreadUtils _threadUtils;

    private ArrayAdapter<Pair<MasterAccount, PreflightPublication>> _adapter = null;

    /**
     * The model dispatches on its background thread, so the list is filled on the UI thread.
     */
    private final Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(final List<MasterAccount> accounts) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAccounts(accounts);
                }
            });
        }
    };

    public PreflightProjectsFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.preflight_projects_empty));

        _adapter = new ArrayAdapter<Pair<MasterAccount, PreflightPublication>>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).second.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).first.getTitle());
                return view;
            }
        };
        setListAdapter(_adapter);

        // The accounts stored by the last refresh are shown until the next one arrives.
        showAccounts(_preflightModel.getAccounts());
    }

    @Override
    public void onResume() {
        super.onResume();
        _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
        _preflightModel.refreshAccounts();
    }

    @Override
    public void onPause() {
        super.onPause();
        _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        _preferencesService.setString("PreflightPublication", _adapter.getItem(position).second.getId());
        PreflightNavigator.goToCollectionActivity(getActivity());
    }

    private void showAccounts(List<MasterAccount> accounts) {
        _adapter.clear();
        if (accounts != null) {
            for (MasterAccount account : accounts) {
                for (PreflightPublication publication : account.getPublications()) {
                    _adapter.add(Pair.create(account, publication));
                }
            }
        }
    }
}
