/*
 * Shows the dating-preference slide, with one spinner for the user's own gender and one for the
 * genders they want to see. Each spinner starts on a "Choose Gender" placeholder at index 0. The
 * spinners' listeners copy the selected index into myGenderChoice and genderPreferenceChoice, and
 * values already stored on the host activity's Parse user pre-select them. The next button hands
 * both indices to the hosting BaeIntroActivity and advances the intro only when neither is still
 * 0.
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

import com.selrivik.bae.view.BaeSpinnerAdapter;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BaeDatingPreferenceFragment extends BaeIntroFragment {

    /**
     * Index 0 of each list is the placeholder and the other indices are the values handed to the
     * host. In the first list 1 is Man and 2 is Woman; in the second 1 is Men, 2 is Women and 3 is
     * Both. Reordering these lists changes what those numbers mean.
     */
    List<String> myGenderChoices = Arrays.asList("Choose Gender", "Man", "Woman");
    List<String> genderPreferenceChoices = Arrays.asList("Choose Gender", "Men", "Women", "Both");
    /**
     * Both choices start at 0, the placeholder, which the next button treats as not chosen.
     */
    int myGenderChoice = 0;
    int genderPreferenceChoice = 0;

    /**
     * Packs the dating_preferences layout id under the "layout" key; onCreateView inflates
     * layoutResource, which is inherited from BaeIntroFragment.
     */
    public static BaeDatingPreferenceFragment newInstance() {
        BaeDatingPreferenceFragment sampleSlide = new BaeDatingPreferenceFragment();

        Bundle args = new Bundle();
        args.putInt("layout", R.layout.dating_preferences);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    /**
     * Same as the no-argument factory, plus the title and description under the "title" and "desc"
     * keys.
     */
    public static BaeDatingPreferenceFragment newInstance(CharSequence title, CharSequence description, int layoutRes) {
        BaeDatingPreferenceFragment sampleSlide = new BaeDatingPreferenceFragment();

        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("desc", description);
        args.putInt("layout", R.layout.dating_preferences);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(layoutResource, container, false);

        if (v != null) {
            Spinner myGender = (Spinner) v.findViewById(R.id.my_gender);
            Spinner genderPreference = (Spinner) v.findViewById(R.id.gender_preference);

            // The cast requires the fragment to be hosted by BaeIntroActivity; any other host
            // throws ClassCastException. The host's currentUser is read with no null check, so it
            // must already be set.
            BaeIntroActivity parent = (BaeIntroActivity) getActivity();
            final ParseUser user = parent.currentUser;

            BaeSpinnerAdapter myGenderAdapter = new BaeSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, myGenderChoices);
            BaeSpinnerAdapter genderPreferencesAdapter = new BaeSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, genderPreferenceChoices);

            myGender.setAdapter(myGenderAdapter);
            genderPreference.setAdapter(genderPreferencesAdapter);

            // The listeners are attached before the setSelection calls below, so the pre-selected
            // values also reach the two fields through onItemSelected.
            myGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions outside 0 to 2 fall to default and leave the previous choice
                    // unchanged.
                    switch (position) {
                        case 0:
                            myGenderChoice = 0;
                            break;
                        case 1:
                            myGenderChoice = 1;
                            break;
                        case 2:
                            myGenderChoice = 2;
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            genderPreference.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Same mapping for the preference list, whose valid positions run from 0 to 3.
                    switch (position) {
                        case 0:
                            genderPreferenceChoice = 0;
                            break;
                        case 1:
                            genderPreferenceChoice = 1;
                            break;
                        case 2:
                            genderPreferenceChoice = 2;
                            break;
                        case 3:
                            genderPreferenceChoice = 3;
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Stored gender strings "male" and "female" map to positions 1 and 2; any other string
            // leaves the placeholder selected.
            if (user.getString("gender") != null) {
                switch (user.getString("gender")) {
                    case "male":
                        myGender.setSelection(1);
                        break;
                    case "female":
                        myGender.setSelection(2);
                        break;
                    default:
                        break;
                }
            }

            if (user.getMap("preferences") != null) {
                Map<String, Object> preferences = user.getMap("preferences");
                Object prefMenObj = preferences.get("male");
                Object prefWomenObj = preferences.get("female");

                // Both keys must be present and hold Booleans, or the casts throw. For example,
                // male true with female false selects 1 (Men), and both true selects 3 (Both).
                // Both false leaves the spinner on the placeholder.
                if (prefMenObj != null && prefWomenObj != null) {
                    boolean prefMen = (Boolean) prefMenObj;
                    boolean prefWomen = (Boolean) prefWomenObj;

                    if (prefMen && prefWomen) {
                        genderPreference.setSelection(3);
                    } else if (prefMen) {
                        genderPreference.setSelection(1);
                    } else if (prefWomen) {
                        genderPreference.setSelection(2);
                    }
                }
            }

            Button nextButton = (Button) v.findViewById(R.id.next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    BaeIntroActivity parent = (BaeIntroActivity) getActivity();
                    // Both choices must be past the placeholder. Only then are they copied to the
                    // host, which writes them to the user in onAccountKitDone, and the slide
                    // advances.
                    if (genderPreferenceChoice != 0 && myGenderChoice != 0) {
                        parent.userGender = myGenderChoice;
                        parent.userGenderPreference = genderPreferenceChoice;
                        parent.moveForward();
                    } else {
                        // When both are unset, only the gender message shows, because the checks
                        // run in this order.
                        if (myGenderChoice == 0) {
                            Toast.makeText(getActivity(), "You must choose a gender before continuing!", Toast.LENGTH_SHORT).show();
                        } else if (genderPreferenceChoice == 0) {
                            Toast.makeText(getActivity(), "You must choose a gender preference before continuing!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        return v;
    }
}
