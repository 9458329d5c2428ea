package com.renvevex.lime.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.renvevex.lime.R;
import com.renvevex.lime.adapters.EmailListAdapter;
import com.renvevex.lime.controllers.InviteFriendsActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class EmailPickerDialogFragment extends DialogFragment {
  // This Fragment is used to pick a single email address associated with a
  // contact.
  //make a new instance of this fragment with some arguments passed into the fragment 
  public static EmailPickerDialogFragment newInstance(String name, ArrayList<HashMap<String, String>> contacts) {
    EmailPickerDialogFragment frag = new EmailPickerDialogFragment();
    Bundle args = new Bundle();
    args.putString("name", name);
    // Stored in the arguments Bundle so it survives the fragment being recreated; ArrayList and
    // HashMap are both Serializable.
    args.putSerializable("contactArray", contacts);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Build the Dialog
    Dialog dialog = new Dialog(requireActivity());
    // Assumes creation through newInstance; otherwise the arguments are null and this throws.
    dialog.setTitle(getArguments().getString("name"));
    dialog.setCancelable(true);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.email_list_layout, container, false);
    final ArrayList<HashMap<String,String>> contactArray;
    // Unchecked cast: each map must hold the "Name" and "Email" keys read in the click handler.
    contactArray = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("contactArray");// get contacts from arguments
    // Show the list of email addresses for this contact.
    ListView emailList = view.findViewById(R.id.friends_email_list);
    emailList.setAdapter(new EmailListAdapter(getActivity(), contactArray));
    // The host must be InviteFriendsActivity or the click cast fails; position indexes
    // contactArray directly.
    emailList.setOnItemClickListener((parent, viewItem, position, id) -> {
      // When the user selects a particular email address, dismiss this
      // Dialog and go back to the InviteFriendsActivity.
      ((InviteFriendsActivity) requireActivity()).fillInContactInfo(contactArray.get(position).get("Name"),contactArray.get(position).get("Email"));
      dismiss();
    });
    return view;
  }

}
