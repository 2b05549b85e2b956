/*
 * Builds the optional-details step of the intro flow: it inflates the form, fills an
 * education-level spinner, and on "join" copies the entered values into the hosting
 * BaeIntroActivity before calling its onDonePressed. The spinner listener writes
 * educationLevelChoice, and the join handler reads it, so the two share that field. A second
 * button links the host's current Parse user to Facebook. The host activity must be a
 * BaeIntroActivity, because onCreateView casts getActivity() to that type.
 */
package com.selrivik.bae;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.selrivik.bae.view.BaeEditText;
import com.selrivik.bae.view.BaeSpinnerAdapter;
import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.List;

public class BaeOptionalInfoFragment extends BaeIntroFragment {

    /**
     * Index 0 is a prompt rather than a real level, so the spinner listener maps it to null
     * instead of storing the prompt text.
     */
    List<String> educationLevelChoices = Arrays.asList("Education Level (Optional)",
            "High School",
            "No College",
            "Some College",
            "College");

    /**
     * Null means no level chosen. It stays null until the spinner reports a selection other than
     * index 0.
     */
    String educationLevelChoice = null;



    public BaeOptionalInfoFragment() {
        super();
    }

    public static BaeOptionalInfoFragment newInstance() {

        BaeOptionalInfoFragment sampleSlide = new BaeOptionalInfoFragment();

        Bundle args = new Bundle();
        args.putInt("layout", R.layout.optional_info_form);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    /**
     * Title and description are stored under "title" and "desc". The layout entry is the same
     * optional_info_form that the no-argument factory stores.
     */
    public static BaeOptionalInfoFragment newInstance(CharSequence title, CharSequence description, int layoutResId) {
        BaeOptionalInfoFragment sampleSlide = new BaeOptionalInfoFragment();

        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("desc", description);
        args.putInt("layout", R.layout.optional_info_form);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {

        /**** Handle inputs from user ****/
        View v = inflater.inflate(layoutResource, container, false);
        // The view is inflated with attachToRoot false so the fragment machinery can attach it.
        // All wiring is skipped if inflation yields null.
        if (v != null) {

            final BaeEditText schoolEditText = (BaeEditText) v.findViewById(R.id.school);
            final BaeEditText occupationEditText = (BaeEditText) v.findViewById(R.id.occupation);

            // A host that is not a BaeIntroActivity fails here with a ClassCastException.
            final BaeIntroActivity parent = (BaeIntroActivity) getActivity();

            final Spinner educationLevel = (Spinner) v.findViewById(R.id.education_level);

            BaeSpinnerAdapter educationLevelAdapter = new BaeSpinnerAdapter(getActivity(), android.R.layout
                    .simple_spinner_dropdown_item, educationLevelChoices);

            educationLevel.setAdapter(educationLevelAdapter);

            educationLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    // For example, position 3 stores "Some College", while position 0, the prompt,
                    // clears the choice back to null.
                    if (position == 0) {
                        educationLevelChoice = null;
                    } else {
                        educationLevelChoice = educationLevelChoices.get(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            final Button joinButton = (Button) v.findViewById(R.id.join);


            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {

                    // The level is copied on every tap, null included, so clearing the spinner
                    // also clears the parent's value. School and occupation are only written when
                    // non-empty, so an empty field leaves any earlier value on the parent
                    // untouched.
                    parent.educationLevelChoice = educationLevelChoice;

                    if (schoolEditText.length() > 0) {
                        parent.school = schoolEditText.getText().toString();
                    }

                    if (occupationEditText.length() > 0) {
                        parent.occupation = occupationEditText.getText().toString();
                    }

                    // This runs last so the parent already holds every entered value when it
                    // finishes the flow.
                    parent.onDonePressed();
                }
            });

            final Button connectWithFacebook = (Button) v.findViewById(R.id.connectWithFacebook);

            connectWithFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //This user is not connected with Facebook.
                    if (!ParseFacebookUtils.isLinked(parent.currentUser)) {

                        // Read permissions come from the my_facebook_permissions string array. The
                        // callback reports success when e is null.
                        ParseFacebookUtils.linkWithReadPermissionsInBackground(parent.currentUser, parent, Arrays
                                .asList(getResources().getStringArray(R.array.my_facebook_permissions)), new
                                SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            Toast.makeText(parent, "You've successfully linked your Facebook account!",
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            // On failure the error is logged to Crashlytics and
                                            // passed to ParseErrorHandler with the activity, then
                                            // the user is asked to retry.
                                            Crashlytics.logException(e);
                                            e.printStackTrace();
                                            ParseErrorHandler.handleParseError(e, parent);
                                            Toast.makeText(parent, "Error with linking your Facebook account. Please " +
                                                    "try again.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                    } else {
                        Toast.makeText(parent, "You've already connected your Facebook account!", Toast
                                .LENGTH_SHORT).show();
                    }

                }
            });

        }
        return v;
    }
}
