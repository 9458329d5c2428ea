/*
 * Lets the user pick a contact to invite into the ongoing video call. onCreateView finishes the
 * host activity when there are no remote participants. Otherwise it shows the first remote
 * participant in a header, builds the contact RecyclerView, feeds it a paged list from an
 * activity-scoped view model, and wires pull-to-refresh. The options-menu search box stores its
 * text in searchText and passes it to the view model, and refresh reuses that same text, so a
 * refresh keeps the current filter. sendInvite confirms with a dialog, sends the invite with the
 * active call's session token and call id, then finishes the activity.
 */
package com.renvevex.lime.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.R;
import com.renvevex.lime.adapters.SimpleContactDataAdapter;
import com.renvevex.lime.contactdata.SimpleContactDataViewModel;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.misc.PictureManager;

import java.util.List;

import timber.log.Timber;

public class InviteContactToVideoSession extends Fragment {
    private Intent resultIntent;
    private SwipeRefreshLayout swipeRefreshLayout;

    private SimpleContactDataAdapter dataAdapter;
    private SimpleContactDataViewModel viewModel;

    private RecyclerView recyclerView;

    private View rootView;
    /**
     * Parsed from the first remote participant's user id. It keeps its previous value, initially
     * 0, when the id is not numeric.
     */
    private int currentContactId;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu, which sets up the search box, is
        // never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_invite_contact_to_video_session, container, false);

        List<StateParticipant> participantList = HLGssVideoManager.INSTANCE.getRemoteParticipants();

        // With no one in the call there is nobody to show, so the activity closes and no view is
        // returned. None of the setup below runs in that case.
        if(participantList == null || participantList.isEmpty()) {
            requireActivity().finish();
            return null;
        }

        // rootView is assigned first because these helpers look up views in it. The adapter is
        // built before the view model so the observer's submitList has an adapter to receive the
        // first page.
        setupCurrentParticipant();

        initRecyclerView();
        initViewModel();

        resultIntent = new Intent();

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is cleared immediately, not when the reload finishes.
                        swipeRefreshLayout.setRefreshing(false);
                        // searchText is still null here if the user has not typed a search yet.
                        viewModel.invalidateDataSource(searchText);
                    }
                }
        );
        return rootView;
    }

    private void initViewModel() {
        // The guard registers the observer only once per fragment instance, even if the view is
        // recreated.
        if(viewModel == null) {
            Observer<PagedList<Callable<?>>> observer = new Observer<PagedList<Callable<?>>>() {
                @Override
                public void onChanged(PagedList<Callable<?>> contacts) {
                    dataAdapter.submitList(contacts);
                }
            };
            // The view model is obtained from the activity and observed with the activity as
            // lifecycle owner, so the observation lasts as long as the activity rather than this
            // fragment's view.
            viewModel = new ViewModelProvider(requireActivity()).get(SimpleContactDataViewModel.class);
            viewModel.getCallables().observe(requireActivity(), observer);
        }
    }

    private void initRecyclerView() {
        if(rootView !=null) {
            dataAdapter = new SimpleContactDataAdapter(this);
            recyclerView = (RecyclerView)rootView.findViewById(R.id.simple_contact_list);
            recyclerView.setItemAnimator(null);
            recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
            recyclerView.setAdapter(dataAdapter);
        }
    }

    public int getCurrentContactId() {
        return currentContactId;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Leave the screen once the call has ended
        if(!HLClient.INSTANCE.isInCall()) {
            requireActivity().finish();
        }
    }

    /**
     * Both fields are filled by the options menu. searchText is also read by the refresh listener.
     */
    SearchView searchView;
    String searchText;

    @Override
    public void onCreateOptionsMenu(Menu menuAction, MenuInflater menuInflater) {
        Timber.d("andr-2143 onCreateOptionsMenu");
        super.onCreateOptionsMenu(menuAction, menuInflater);
        menuInflater.inflate(R.menu.menu_invite_contact_to_video_session, menuAction);
        MenuItem actionItem = menuAction.findItem(R.id.action_search);
        searchView = (SearchView) actionItem.getActionView();
        // Integer.MAX_VALUE removes the width cap so the expanded search field can span the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                // Returning false leaves the SearchView's default submit handling in place after
                // hiding the keyboard focus.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                searchText = s;
                // Every keystroke invalidates the data source with the new text, so the list is
                // refiltered as the user types.
                filterList(searchText);
                return false;
            }
        });
    }

    private void setupCurrentParticipant() {
        // get(0) relies on the non-empty check in onCreateView, which is the only caller. A null
        // first entry hides the header instead.
        StateParticipant remoteParticipant = HLGssVideoManager.INSTANCE.getRemoteParticipants().get(0);

        if(remoteParticipant != null && rootView != null) {
            TextView participantName = rootView.findViewById(R.id.contactName);

            rootView.findViewById(R.id.extended_info_1).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.extended_info_2).setVisibility(View.INVISIBLE);

            participantName.setText(remoteParticipant.getName());

            try {
                // The user id is cast to String and parsed. For example, "42" gives contact 42,
                // which is then fetched for its avatar, while a non-numeric id throws
                // NumberFormatException. That exception is logged below, and the name is shown
                // without an avatar.
                currentContactId = Integer.valueOf((String) remoteParticipant.getUserId());
                HLClient.INSTANCE.getContact(currentContactId)
                        .then(
                                contact -> {
                                    // The contact arrives asynchronously and may come after the
                                    // activity is gone, so views are left untouched in that case.
                                    if (getActivity() == null || getActivity().isDestroyed()) {
                                        return ;
                                    }

                                    String remoteParticipantUrl =
                                            (contact != null)? contact.getAvatarUrl() : null;

                                    if (contact != null) {
                                        PictureManager.getInstance().loadImageIntoView(
                                                remoteParticipantUrl,
                                                (AppCompatImageView) rootView.findViewById(R.id.contact_avatarImage)
                                        );
                                    }
                                },
                                error -> {
                                    Timber.e(error, "couldn't get contact");
                                }
                        );
            } catch (NumberFormatException e) {
                Timber.e(e, "you're talking to an anonymous user");
            }
        } else if( rootView != null) {
            rootView.findViewById(R.id.current_participant).setVisibility(View.GONE);
        }
    }

    public void sendInvite(Callable contact) {
        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(getString(R.string.send_invitation))
                .setMessage(getString(R.string.invite_user_to_join_call,contact.getName()))
                .setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The contact id is cast to Integer, and the session token comes from the
                        // client's active call entry, so both must be present when the user
                        // confirms.
                        HLClient.INSTANCE.sessionVideoInviteWitchContact(
                                HLClient.INSTANCE.getHlGaldrClient().getActiveGaldrCallEntryInfo().getSessionToken(),
                                HLClient.INSTANCE.getCallId(),
                                (Integer) contact.getId(),
                                contact.getName()
                        );
                        // The screen closes right after the invite is sent. It does not wait for
                        // any reply.
                        requireActivity().finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                })
                .create()
                .show();
    }
    /**
     * Applies a search string by invalidating the view model's data source with it, which reloads
     * the paged list.
     */
    private void filterList(String text) {
        viewModel.invalidateDataSource(text);
    }
}
