/*
 * Builds every custom dialog the app shows from one integer id. A factory stores that id in the
 * fragment's arguments, and onCreateDialog reads it back and runs one branch of a large switch.
 * Most branches fill a shared template of two text lines and two buttons, wire the buttons to the
 * host's BaeDialogListener, and dismiss the fragment. Other branches inflate their own layouts for
 * the match screens, the photo source chooser and the countdown, or show a spinner. The host must
 * implement the listener, because onAttach casts to it, and a few ids also require a particular
 * activity class. Callers read the outcome off the fragment passed back in the callback, and push
 * live countdown values through updateTimeLeft and setMoreSwipesText once the dialog exists.
 */
package com.selrivik.bae;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selrivik.bae.view.BaeTextView;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseUser;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaeDialogFragment extends DialogFragment {
    /**
     * Set in onAttach from the host activity. Every button handler that reports a choice calls
     * through it, so it must be set before any click arrives.
     */
    BaeDialogListener mListener;
    /**
     * Copied from the arguments at the start of onCreateDialog. Until then it holds -1, the same
     * value as DIALOG_ID_ERROR, so the countdown update methods refuse to act on a fragment whose
     * dialog has not yet been built.
     */
    public int dialog_id = -1;
    /**
     * Ids that select a branch in onCreateDialog. The values must stay distinct, because each one
     * is a case label of the same switch. -1 has no case of its own and falls to the default
     * branch, which produces no dialog.
     */
    public static final int DIALOG_ID_ERROR = -1;
    public static final int DIALOG_ID_BAE_LOGOUT = 1;
    public static final int DIALOG_ID_BAE_RATING = 2;
    public static final int DIALOG_ID_BAE_DELETE_MATCH = 3;
    public static final int DIALOG_ID_BAE_DELETE_ACCOUNT = 4;
    public static final int DIALOG_ID_BAE_FLAG_USER = 5;
    public static final int DIALOG_ID_BAE_EDIT_PICTURE = 6;
    public static final int DIALOG_ID_BAE_TUTORIAL_SWIPE_RIGHT = 7;
    public static final int DIALOG_ID_BAE_TUTORIAL_SWIPE_LEFT = 8;
    public static final int DIALOG_ID_BAE_TUTORIAL_MATCH_NOTIFICATIONS_OFF = 9;
    public static final int DIALOG_ID_BAE_TUTORIAL_MESSAGE_NOTIFICATIONS_OFF = 10;
    public static final int DIALOG_ID_BAE_TUTORIAL_TIMER_NOTIFICATIONS_OFF = 11;
    public static final int DIALOG_ID_BAE_DELETED_ACCOUNT = 12;
    public static final int DIALOG_ID_BAE_CHANGE_PICTURE = 13;
    public static final int DIALOG_ID_BAE_LOCATION_SERVICES = 14;
    public static final int DIALOG_ID_BAE_NEW_MATCH = 15;
    public static final int DIALOG_ID_BAE_INVITES_SUCCESSFUL = 16;
    public static final int DIALOG_ID_BAE_INVITES_INFO = 17;
    public static final int DIALOG_ID_BAE_FIRST_MATCH = 18;
    public static final int DIALOG_ID_BAE_EXPLAIN_CONTACTS_PERMISSION = 19;
    public static final int DIALOG_ID_BAE_EXPLAIN_LOCATION_PERMISSION = 20;
    public static final int DIALOG_ID_BAE_EXPLAIN_PHOTOS_FILES_PERMISSIONS = 21;
    public static final int DIALOG_ID_BAE_PREVENT_SWIPING_WITHOUT_ENOUGH_PHOTOS = 22;
    public static final int DIALOG_LOADING_SCREEN = 23;
    public static final int DIALOG_WIDEN_DISTANCE_SETTINGS = 24;
    public static final int DIALOG_HEIGHT_PICKER = 25;
    public static final int DIALOG_LOADING_SCREEN_NEW = 26;
    public static final int DIALOG_GENDER_PICKER = 27;
    public static final int DIALOG_GENDER_PREFERENCE_PICKER = 28;
    public static final int DIALOG_COUNTDOWN = 29;

    public static final String TAG = "BaeDialogFragment";
    /**
     * Bundle key under which newInstance stores the id, and from which onCreateDialog reads it.
     * newInstance writes it after any caller entries, so a caller value under the same key would
     * be overwritten.
     */
    private static final String DIALOG_ID_KEY = "dialog_id";

    /**
     * Values the three source buttons of the change-picture chooser write into photo_type just
     * before the positive callback fires.
     */
    public static final int ID_PHOTO_PICKER_FROM_CAMERA = 0;
    public static final int ID_PHOTO_PICKER_FROM_GALLERY = 1;
    public static final int ID_PHOTO_PICKER_FROM_FB = 2;

    /**
     * Holds one of the Globals preference constants for the gender-preference dialog, or -1 while
     * nothing is chosen. Both the initial preselection and every later radio change set it, so the
     * host reads the current choice when Okay is pressed.
     */
    public int gender_preference_choice = -1;
    /**
     * Stays -1 for every dialog except the change-picture chooser. There each button stores its
     * source here before calling the listener.
     */
    public int photo_type = -1;
    MatchChatList.MatchChatListItem matchChatListItem = null;

    /**
     * Views kept as fields because onCreateDialog finds them but later calls write to them.
     * match_name is set by the match branches, and timeLeft and xMoreSwipes by the countdown
     * update methods. All three stay null for other dialog ids.
     */
    BaeTextView match_name = null;
    BaeTextView timeLeft = null;
    BaeTextView xMoreSwipes = null;
    /**
     * These are static, so every instance of the class shares them. The new-match and first-match
     * branches overwrite them from their arguments. Each chat handler reads them only when
     * clicked, so it sends whatever the most recently built match dialog stored.
     */
    public static String matchId = null;
    public static String otherUserName = null;
    public static String otherUserId = null;
    public static String otherUserPic = null;

    /**
     * Callback contract for the host activity. Both methods receive the fragment itself, so the
     * host can branch on dialog_id and read photo_type or gender_preference_choice to learn what
     * was picked.
     */
    public interface BaeDialogListener {
        public void onDialogPositiveClick(BaeDialogFragment dialog);
        public void onDialogNegativeClick(BaeDialogFragment dialog);
    }

    /**
     * Shorthand for dialogs that need no extra arguments; it supplies a fresh empty bundle.
     */
    @NotNull
    public static BaeDialogFragment newInstance(int dialog_id) {
        return newInstance(dialog_id, new Bundle());
    }

    /**
     * Writes the id into the given bundle, which is changed in place and becomes the fragment's
     * arguments. The framework keeps arguments when it recreates a fragment, so the id survives
     * recreation. The match dialogs also expect the matchId, otherUserName, otherUserId and
     * otherUserPic strings in this bundle. Example: newInstance(DIALOG_COUNTDOWN) yields arguments
     * with dialog_id set to 29.
     */
    @NotNull
    public static BaeDialogFragment newInstance(int dialog_id, Bundle args) {
        BaeDialogFragment dialogFrag = new BaeDialogFragment();
        args.putInt(DIALOG_ID_KEY, dialog_id);
        dialogFrag.setArguments(args);
        return dialogFrag;
    }

    /**
     * Captures the host as the listener. Any activity that shows this fragment must implement
     * BaeDialogListener; otherwise attaching throws a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(@NotNull Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (BaeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement BaeDialogListener");
        }
    }

    /**
     * Changes the remaining-time text while the countdown is open. It writes only when this
     * fragment was built as DIALOG_COUNTDOWN and its view was found. Otherwise it logs an error
     * and changes nothing, so a call made before onCreateDialog has run does nothing.
     */
    public void updateTimeLeft(String timeLeftText) {
        if (dialog_id == DIALOG_COUNTDOWN) {
            if (timeLeft != null) {
                timeLeft.setText(timeLeftText);
            } else {
                com.apptentive.android.sdk.Log.e(TAG, "timeLeft view is null!");
            }
        } else {
            com.apptentive.android.sdk.Log.e(TAG, "Can't update time left for non-countdown dialog.");
        }
    }

    /**
     * Sets the line above the timer to a count. For example, 5 gives "Giving you 5 more", then a
     * line break, then "right swipes in". The same two guards as updateTimeLeft decide whether
     * anything is written.
     */
    public void setMoreSwipesText(int numberOfSwipesForRefresh) {
        if (dialog_id == DIALOG_COUNTDOWN) {
            if (xMoreSwipes != null) {
                xMoreSwipes.setText("Giving you " + numberOfSwipesForRefresh + " more \nright swipes in");
            } else {
                com.apptentive.android.sdk.Log.e(TAG, "xMoreSwipes view is null!");
            }
        } else {
            com.apptentive.android.sdk.Log.e(TAG, "Can't update time left for non-countdown dialog.");
        }
    }

    /**
     * Builds the dialog for the stored id. The shared template and its views are looked up before
     * the switch, even for ids that use their own layout, so each template branch only has to set
     * text, visibility and click handlers. Each branch assigns d, and ids without a case return
     * null.
     */
    @Nullable
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Dialog d;

        // The arguments come from newInstance. The id read here selects the branch below and is
        // what the countdown update methods check later.
        Bundle mArgs = getArguments();
        dialog_id = mArgs.getInt(DIALOG_ID_KEY);

        // Declared final so the countdown branch's anonymous click handler can capture it.
        final Activity parentActivity = getActivity();
        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(@NotNull DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };


        // Inflated without a parent because the AlertDialog builder hosts it later through
        // setView.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogTemplate = inflater.inflate(R.layout.bae_dialog_template, null);

        // The buttons are plain layouts with click listeners, not AlertDialog buttons. The dialog
        // does not close itself on a click, so every handler below calls dismiss explicitly.
        LinearLayout positiveButton = (LinearLayout)dialogTemplate.findViewById(R.id.positiveButton);
        LinearLayout negativeButton = (LinearLayout)dialogTemplate.findViewById(R.id.negativeButton);

        BaeTextView positiveTextView = (BaeTextView)positiveButton.findViewById(R.id.positiveTextView);
        BaeTextView negativeTextView = (BaeTextView)negativeButton.findViewById(R.id.negativeTextView);

        // The two text lines. Each branch either fills both or sets one to GONE, so the template
        // collapses the empty space instead of leaving a blank row.
        BaeTextView dialogContent1 = (BaeTextView)dialogTemplate.findViewById(R.id.dialogContent1);
        BaeTextView dialogContent2 = (BaeTextView)dialogTemplate.findViewById(R.id.dialogContent2);

        // Empty container that only the two picker branches fill, each with a radio group.
        RelativeLayout customContent = (RelativeLayout)dialogTemplate.findViewById(R.id.custom_content);

        switch (dialog_id) {
            // Only the message is set, so the button labels keep whatever the template layout
            // defines.
            case DIALOG_ID_BAE_LOGOUT:
                AlertDialog.Builder logoutDialogBuilder = new AlertDialog.Builder(getActivity());

                dialogContent1.setText("Are you sure you want to logout?");
                dialogContent2.setVisibility(View.GONE);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before dismiss. The host tells which confirmation this
                        // was through dialog_id on the fragment it receives, because every
                        // template dialog calls the same two methods.
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                logoutDialogBuilder.setView(dialogTemplate);

                d = logoutDialogBuilder.create();
                break;
            // Both lines and both labels are customised. What "Sure" and "Maybe Later" lead to is
            // decided by the host in its two callbacks for this id.
            case DIALOG_ID_BAE_RATING:
                AlertDialog.Builder ratingDialogBuilder = new AlertDialog.Builder(getActivity());

                dialogContent1.setText("Help Bae grow?");
                dialogContent2.setText("Rate us in the app store!");
                positiveTextView.setText("Sure");
                negativeTextView.setText("Maybe Later");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                ratingDialogBuilder.setView(dialogTemplate);

                d = ratingDialogBuilder.create();
                break;
            case DIALOG_ID_BAE_DELETE_MATCH:
                AlertDialog.Builder deleteMatchDialogBuilder = new AlertDialog.Builder(getActivity());

                dialogContent1.setText("Are you sure you want to remove this match?");
                dialogContent2.setVisibility(View.GONE);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                deleteMatchDialogBuilder.setView(dialogTemplate);

                d = deleteMatchDialogBuilder.create();
                break;
            case DIALOG_ID_BAE_DELETE_ACCOUNT:
                AlertDialog.Builder deleteAccountDialogBuilder = new AlertDialog.Builder(
                        getActivity());

                // Only the second line is shown here, carrying the whole warning as the message
                // body.
                dialogContent1.setVisibility(View.GONE);
                dialogContent2.setText("Deleting your account will permanently delete all of your Baes, profile, messages, and photos. Are you sure you don't want to choose or get chose again?");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                deleteAccountDialogBuilder.setView(dialogTemplate);

                d = deleteAccountDialogBuilder.create();
                break;

            case DIALOG_ID_BAE_FLAG_USER:
                AlertDialog.Builder flagUserDialogBuilder = new AlertDialog.Builder(getActivity());

                dialogContent1.setText("Are you sure you want to flag this user?");
                dialogContent2.setVisibility(View.GONE);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                flagUserDialogBuilder.setView(dialogTemplate);

                d = flagUserDialogBuilder.create();
                break;
            // Positive means change and negative means remove. For this id the host's two
            // callbacks map to these actions, not to yes and no.
            case DIALOG_ID_BAE_EDIT_PICTURE:
                AlertDialog.Builder editPictureDialogBuilder = new AlertDialog.Builder(getActivity());

                dialogContent1.setText("Do you want to change or remove this picture?");
                dialogContent2.setVisibility(View.GONE);
                positiveTextView.setText("Change");
                negativeTextView.setText("Remove");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                editPictureDialogBuilder.setView(dialogTemplate);

                d = editPictureDialogBuilder.create();
                break;
            // The swipe tutorials send both answers to the host. The host decides whether the
            // pending swipe goes ahead, based on which callback arrives for this id.
            case DIALOG_ID_BAE_TUTORIAL_SWIPE_RIGHT:
                AlertDialog.Builder swipeRightDialogBuilder = new AlertDialog.Builder(getActivity());

                dialogContent1.setText("Bae?");
                dialogContent2.setText("Dragging a picture to the right means you are interested.");
                positiveTextView.setText("Continue");
                negativeTextView.setText("Cancel");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                swipeRightDialogBuilder.setView(dialogTemplate);

                d = swipeRightDialogBuilder.create();
                break;
            case DIALOG_ID_BAE_TUTORIAL_SWIPE_LEFT:
                AlertDialog.Builder swipeLeftDialogBuilder = new AlertDialog.Builder(getActivity());

                dialogContent1.setText("Nah?");
                dialogContent2.setText("Dragging a picture to the left means you're not interested.");
                positiveTextView.setText("Nah");
                negativeTextView.setText("Cancel");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                swipeLeftDialogBuilder.setView(dialogTemplate);

                d = swipeLeftDialogBuilder.create();
                break;
            // All three notification-off branches share one form. Positive confirms turning the
            // notification off and negative keeps it; both are reported through the listener.
            case DIALOG_ID_BAE_TUTORIAL_MATCH_NOTIFICATIONS_OFF:
                AlertDialog.Builder matchNotificationsOffDialogBuilder = new AlertDialog.Builder(
                        getActivity());

                dialogContent1.setText("You are about to turn match notifications off.");
                dialogContent2.setText("This means that you won't know if you got chose. Are you sure you want to do this?");
                positiveTextView.setText("Yes");
                negativeTextView.setText("No");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                matchNotificationsOffDialogBuilder.setView(dialogTemplate);

                d = matchNotificationsOffDialogBuilder.create();
                break;
            case DIALOG_ID_BAE_TUTORIAL_MESSAGE_NOTIFICATIONS_OFF:
                AlertDialog.Builder messageNotificationsOffDialogBuilder = new AlertDialog.Builder(
                        getActivity());

                dialogContent1.setText("You are about to turn message notifications off.");
                dialogContent2.setText("This means that you won't know if your Baes are trying to talk to you. Are you sure you want to do this?");
                positiveTextView.setText("Yes");
                negativeTextView.setText("No");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                messageNotificationsOffDialogBuilder.setView(dialogTemplate);

                d = messageNotificationsOffDialogBuilder.create();
                break;
            case DIALOG_ID_BAE_TUTORIAL_TIMER_NOTIFICATIONS_OFF:
                AlertDialog.Builder timerNotificationsOffDialogBuilder = new AlertDialog.Builder(
                        getActivity());

                dialogContent1.setText("You are about to turn timer notifications off.");
                dialogContent2.setText("This means that you won't know when we have more potential Baes for you to choose from. Are you sure you want to do this?");
                positiveTextView.setText("Yes");
                negativeTextView.setText("No");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                timerNotificationsOffDialogBuilder.setView(dialogTemplate);

                d = timerNotificationsOffDialogBuilder.create();
                break;

            case DIALOG_ID_BAE_DELETED_ACCOUNT:
                AlertDialog.Builder deletedAccountDialogBuilder = new AlertDialog.Builder(
                        getActivity());

                // Single-button notice. The negative button is hidden, so onDialogPositiveClick is
                // the only callback a button can fire here.
                dialogContent1.setVisibility(View.GONE);
                dialogContent2.setText("Your Bae account has been deleted along with all your matches and messages. Logging back into Bae will create a new Bae account associated with your Facebook profile.");
                positiveTextView.setText("Okay");
                negativeButton.setVisibility(View.GONE);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the listener is told and the fragment dismissed, the handler casts
                        // the host to SettingsActivity and calls logout. This id can therefore
                        // only be shown from that activity; any other host makes the click throw
                        // ClassCastException.
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();

                        ((SettingsActivity) getActivity()).logout();
                    }
                });

                deletedAccountDialogBuilder.setView(dialogTemplate);

                d = deletedAccountDialogBuilder.create();
                break;
            // Uses its own chooser layout instead of the template. Every choice reports through
            // onDialogPositiveClick, and closing the dialog any other way reports nothing to the
            // listener.
            case DIALOG_ID_BAE_CHANGE_PICTURE:
                AlertDialog.Builder changePictureDialogBuilder = new AlertDialog.Builder(
                        getActivity());

                // Get the layout inflater
                View photosDialog = getActivity().getLayoutInflater().inflate(R.layout.bae_photo_chooser_dialog, null);

                LinearLayout photosFacebookButton = (LinearLayout) photosDialog.findViewById(R.id.photos_facebook);
                LinearLayout photosCameraButton   = (LinearLayout) photosDialog.findViewById(R.id.photos_capture);
                LinearLayout photosGalleryButton = (LinearLayout) photosDialog.findViewById(R.id.photos_gallery);

                photosFacebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // photo_type must be set before the callback, because the host reads it
                        // off the fragment to decide which source to open.
                        photo_type = ID_PHOTO_PICKER_FROM_FB;
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                photosCameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        photo_type = ID_PHOTO_PICKER_FROM_CAMERA;
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                photosGalleryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        photo_type = ID_PHOTO_PICKER_FROM_GALLERY;
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                changePictureDialogBuilder.setView(photosDialog);

                d = changePictureDialogBuilder.create();
                break;

            // Handled entirely inside this fragment. Positive opens the system location settings
            // screen and negative only closes; neither calls the listener.
            case DIALOG_ID_BAE_LOCATION_SERVICES:
                AlertDialog.Builder locationServiceDialogBuilder = new AlertDialog.Builder(getActivity());

                dialogContent1.setVisibility(View.GONE);
                dialogContent2
                        .setText("We need your location to help us find your Bae! Please enable location services.");
                positiveTextView.setText("Yes");
                negativeTextView.setText("No");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getActivity().startActivity(myIntent);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaeDialogFragment.this.dismiss();
                    }
                });

                locationServiceDialogBuilder.setView(dialogTemplate);

                d = locationServiceDialogBuilder.create();
                break;
            // Full-screen match screen built from its own layout. The home area only closes it,
            // while the chat area opens the conversation with the matched user.
            case DIALOG_ID_BAE_NEW_MATCH:
                AlertDialog.Builder newMatchDialogBuilder = new AlertDialog.Builder(getActivity());
                View new_match = getActivity().getLayoutInflater().inflate(
                        R.layout.new_match, null);
                match_name = (BaeTextView) new_match.findViewById(R.id.match_name);
                RelativeLayout home = (RelativeLayout) new_match.findViewById(R.id.home);
                RelativeLayout chat = (RelativeLayout) new_match.findViewById(R.id.chat);

                home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaeDialogFragment.this.dismiss();
                    }
                });

                // The arguments fill the shared static fields. A missing key yields null, which
                // string concatenation prints as "null" in the heading, for example "You and
                // null".
                matchId = mArgs.getString("matchId");
                otherUserName = mArgs.getString("otherUserName");
                otherUserId = mArgs.getString("otherUserId");
                otherUserPic = mArgs.getString("otherUserPic");
                match_name.setText("You and " + otherUserName);

                ImageView matchPic = (ImageView) new_match.findViewById(R.id.bae_logo);
                // The image loader fetches the picture URI asynchronously and places it into the
                // logo image view when it arrives.
                ImageLoader.getInstance().displayImage(otherUserPic, matchPic);

                chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent chatMessage = new Intent(getActivity(),
                                ChatMessageListActivity.class);
                        // The picture extra is added only when it is non-null and non-empty, so
                        // the chat screen gets no extra at all rather than an empty one.
                        if (otherUserPic != null && !otherUserPic.equals("")) {
                            chatMessage.putExtra("otherUserPic", otherUserPic);
                        }
                        chatMessage.putExtra("otherUserName", otherUserName);
                        chatMessage.putExtra("otherUserId", otherUserId);
                        chatMessage.putExtra("matchId", matchId);
                        startActivity(chatMessage);

                        BaeDialogFragment.this.dismiss();
                    }
                });

                newMatchDialogBuilder.setView(new_match);
                d = newMatchDialogBuilder.create();

                // Title removal and full-screen sizing are applied to the created dialog before
                // the fragment shows it. Removing the title is a window feature request, which the
                // window accepts only before its content is installed.
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case DIALOG_ID_BAE_INVITES_SUCCESSFUL:
                AlertDialog.Builder invitesSuccessfulDialogBuilder = new AlertDialog.Builder(getActivity());

                dialogContent1.setVisibility(View.GONE);
                dialogContent2.setText("Invites sent! Get Chose!");
                positiveTextView.setText("Okay");
                negativeButton.setVisibility(View.GONE);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                invitesSuccessfulDialogBuilder.setView(dialogTemplate);

                d = invitesSuccessfulDialogBuilder.create();

                break;
            // Asks the user to invite friends in exchange for more swipes. Positive and negative
            // both go to the host, which handles the invite flow on positive.
            case DIALOG_ID_BAE_INVITES_INFO:
                AlertDialog.Builder invitesInfoDialogBuilder = new AlertDialog.Builder(getActivity());

                dialogContent1.setText("Want more right swipes?");
                // The invite count comes from the current remote configuration and falls back to 3
                // when the key is absent.
                int invites_needed = ParseConfig.getCurrentConfig().getInt("numberOfInvitesRequired", 3);
                StringBuilder sb = new StringBuilder();

                sb.append("Invite ");
                sb.append(invites_needed);
                String gender = "";
                // The gender comes from the signed-in user. With no user, or a stored value other
                // than male or female, the fixed copy in the last branch is used.
                if (ParseUser.getCurrentUser() != null) {
                    gender = ParseUser.getCurrentUser().getString("gender");
                }

                String inviteCopy = "";
                // The constant is compared first so that a null gender compares false instead of
                // throwing. Example: count 3, gender male, and no maleInviteCopy key give "Invite
                // 3 friends to join Bae and we'll knock out that timer!".
                if ("male".equals(gender)) {
                    inviteCopy = ParseConfig.getCurrentConfig().getString("maleInviteCopy", "friends to join Bae and we'll knock out that timer!");
                } else if ("female".equals(gender)) {
                    inviteCopy = ParseConfig.getCurrentConfig().getString("femaleInviteCopy", "friends to join Bae and we'll knock out that timer!");
                } else {
                    inviteCopy = "friends to join Bae and we'll knock out that timer!";
                }
                // The space is appended separately, so configured copy must begin with the word
                // that follows the number, without a leading space.
                sb.append(" ");
                sb.append(inviteCopy);
                dialogContent2.setText(sb.toString());
                positiveTextView.setText("Invite");
                negativeTextView.setText("Cancel");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                invitesInfoDialogBuilder.setView(dialogTemplate);

                d = invitesInfoDialogBuilder.create();
                break;

            // Same flow as the new-match screen, but with a different layout and a heading ending
            // in "have". No picture is loaded in this branch.
            case DIALOG_ID_BAE_FIRST_MATCH:
                AlertDialog.Builder firstMatchDialogBuilder = new AlertDialog.Builder(getActivity());
                View first_match = getActivity().getLayoutInflater().inflate(
                        R.layout.first_match, null);
                match_name = (BaeTextView) first_match.findViewById(R.id.match_name);
                RelativeLayout match_screen_extend_home = (RelativeLayout) first_match.findViewById(R.id.home);
                RelativeLayout match_screen_extend_chat = (RelativeLayout) first_match.findViewById(R.id.chat);

                match_screen_extend_home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaeDialogFragment.this.dismiss();
                    }
                });

                // Overwrites the same static match fields as the new-match branch, so whichever
                // match dialog was created last decides what any chat click sends.
                matchId = mArgs.getString("matchId");
                otherUserName = mArgs.getString("otherUserName");
                otherUserId = mArgs.getString("otherUserId");
                otherUserPic = mArgs.getString("otherUserPic");
                match_name.setText("You and " + otherUserName + " have");

                match_screen_extend_chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent chatMessage = new Intent(getActivity(),
                                ChatMessageListActivity.class);
                        if (otherUserPic != null && !otherUserPic.equals("")) {
                            chatMessage.putExtra("otherUserPic", otherUserPic);
                        }
                        chatMessage.putExtra("otherUserName", otherUserName);
                        chatMessage.putExtra("otherUserId", otherUserId);
                        chatMessage.putExtra("matchId", matchId);
                        startActivity(chatMessage);

                        BaeDialogFragment.this.dismiss();
                    }
                });

                firstMatchDialogBuilder.setView(first_match);
                d = firstMatchDialogBuilder.create();

                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;

            // The permission-explanation branches never call the listener. Okay asks the system
            // for the permissions with a request code from Globals, and the answer reaches the
            // host activity's onRequestPermissionsResult under that code.
            case DIALOG_ID_BAE_EXPLAIN_CONTACTS_PERMISSION:
                AlertDialog.Builder explainContactsPermissionDialogBuilder = new AlertDialog.Builder(getActivity());
                dialogContent1.setVisibility(View.GONE);
                dialogContent2.setText("We need permission to access your contacts in order to invite your friends to join Bae!");
                positiveTextView.setText("Okay");
                negativeTextView.setText("No");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, Globals.MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaeDialogFragment.this.dismiss();
                    }
                });

                explainContactsPermissionDialogBuilder.setView(dialogTemplate);

                d = explainContactsPermissionDialogBuilder.create();

                break;
            case DIALOG_ID_BAE_EXPLAIN_LOCATION_PERMISSION:
                AlertDialog.Builder explainLocationPermissionDialogBuilder = new AlertDialog.Builder(getActivity());
                dialogContent1.setVisibility(View.GONE);
                dialogContent2.setText("We need permission to access your location in order to show you Baes nearby!");
                positiveTextView.setText("Okay");
                negativeTextView.setText("No");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both location permissions are requested together under the fine-location
                        // code. The result therefore carries two grant entries, in this order, and
                        // a handler must inspect each one.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Globals.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaeDialogFragment.this.dismiss();
                    }
                });

                explainLocationPermissionDialogBuilder.setView(dialogTemplate);

                d = explainLocationPermissionDialogBuilder.create();

                break;
            case DIALOG_ID_BAE_EXPLAIN_PHOTOS_FILES_PERMISSIONS:
                AlertDialog.Builder explainPhotosFilesPermissionsDialogBuilder = new AlertDialog.Builder(getActivity());
                dialogContent1.setVisibility(View.GONE);
                dialogContent2.setText("We need permission to access your camera and file storage in order for you to add photos to your Bae profile!");
                positiveTextView.setText("Okay");
                negativeTextView.setText("No");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Three permissions in one request; the result holds one grant entry per
                        // permission, in the order listed here.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Globals.MY_PERMISSIONS_REQUEST_PHOTOS_FILES);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaeDialogFragment.this.dismiss();
                    }
                });

                explainPhotosFilesPermissionsDialogBuilder.setView(dialogTemplate);

                d = explainPhotosFilesPermissionsDialogBuilder.create();

                break;
            // The minimum of three photos appears only in the message text. When to show this
            // dialog is decided by the caller, and both answers are forwarded to it.
            case DIALOG_ID_BAE_PREVENT_SWIPING_WITHOUT_ENOUGH_PHOTOS:
                AlertDialog.Builder preventSwipingWithoutEnoughPhotosDialogBuilder = new AlertDialog.Builder(getActivity());

                dialogContent1.setText("Not Enough Photos!");
                dialogContent2.setText("Hey, you must have at least 3 photos up before you start swiping. Head to your profile to add some great ones!");
                positiveTextView.setText("Sure!");
                negativeTextView.setText("Later");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                preventSwipingWithoutEnoughPhotosDialogBuilder.setView(dialogTemplate);

                d = preventSwipingWithoutEnoughPhotosDialogBuilder.create();

                break;
            case DIALOG_LOADING_SCREEN:
                AlertDialog.Builder loadingBuilder = new AlertDialog.Builder(getActivity());
                // A spinner dialog in a transparent theme replaces the template here. It has no
                // buttons and cannot be cancelled, so only code that dismisses the fragment can
                // close it.
                d = new ProgressDialog(getActivity(), R.style.TransparentDialogTheme);
                // DialogFragment hands its own cancelable flag to the dialog, so it is set there.
                setCancelable(false);
                ((ProgressDialog) d).setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The rounded circular drawable cycles through the colors in the bae_progress_bar
                // array. Indeterminate mode keeps it turning without any progress value.
                CircularProgressDrawable indeterminateDrawable = new CircularProgressDrawable.Builder(getActivity())
                        .colors(getResources().getIntArray(R.array.bae_progress_bar))
                        .sweepSpeed(1.0f)
                        .strokeWidth(20f)
                        .style(CircularProgressDrawable.STYLE_ROUNDED)
                        .build();
                ((ProgressDialog) d).setIndeterminateDrawable(indeterminateDrawable);
                ((ProgressDialog) d).setIndeterminate(true);
                break;
            // Yes and No are both forwarded to the host, which decides what widening the search
            // distance involves.
            case DIALOG_WIDEN_DISTANCE_SETTINGS:
                AlertDialog.Builder widenDistanceBuilder = new AlertDialog.Builder(getActivity());
                dialogContent1.setVisibility(View.GONE);
                dialogContent2
                        .setText("There are no baes around. Why don't you try widening the search distance?");
                positiveTextView.setText("Yes");
                negativeTextView.setText("No");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                widenDistanceBuilder.setView(dialogTemplate);

                d = widenDistanceBuilder.create();

                break;
            case DIALOG_LOADING_SCREEN_NEW:
                //Add loading screen
                d = new ProgressDialog(getActivity(), R.style.TransparentDialogTheme);
                // Same spinner as DIALOG_LOADING_SCREEN, differing only in the color array it
                // draws from. It is made non-cancelable for the same reason given there.
                setCancelable(false);
                ((ProgressDialog) d).setProgressStyle(ProgressDialog.STYLE_SPINNER);
                CircularProgressDrawable indeterminateDrawable2 = new CircularProgressDrawable.Builder(getActivity())
                        .colors(getResources().getIntArray(R.array.bae_progress_bar_new))
                        .sweepSpeed(1.0f)
                        .strokeWidth(20f)
                        .style(CircularProgressDrawable.STYLE_ROUNDED)
                        .build();
                ((ProgressDialog) d).setIndeterminateDrawable(indeterminateDrawable2);
                ((ProgressDialog) d).setIndeterminate(true);

                break;
            case DIALOG_GENDER_PICKER:
                AlertDialog.Builder genderDialogBuilder = new AlertDialog.Builder(getActivity());

                dialogContent1.setText("Choose Gender:");

                // Reuses the gender variable declared in the invites branch. All cases of one
                // switch share a single scope, so it is reassigned here; moving or renaming that
                // earlier declaration breaks this branch.
                gender = "";
                if (ParseUser.getCurrentUser() != null) {
                    gender = ParseUser.getCurrentUser().getString("gender");
                }

                //Add Radio Group
                final RadioGroup gender_choices = (RadioGroup) getActivity().getLayoutInflater().inflate(R.layout.gender_choices, null);

                // The preselection is made before the change listener is attached, so restoring
                // the stored value does not trigger a write back to the user.
                if ("male".equals(gender)) {
                    gender_choices.check(R.id.male);
                } else if ("female".equals(gender)) {
                    gender_choices.check(R.id.female);
                } else {
                    gender_choices.clearCheck();
                }
                gender_choices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.male:
                                // Each change puts the value on the current user object as soon as
                                // it is picked, before Okay or Cancel is pressed. Nothing in this
                                // class saves the user.
                                ParseUser.getCurrentUser().put("gender", "male");
                                break;
                            case R.id.female:
                                ParseUser.getCurrentUser().put("gender", "female");
                                break;
                            default:
                                break;
                        }
                    }
                });
                // The radio group is added to the template's empty container, placing it between
                // the heading and the buttons.
                customContent.addView(gender_choices);

                dialogContent2.setVisibility(View.GONE);
                positiveTextView.setText("Okay");
                negativeTextView.setText("Cancel");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                genderDialogBuilder.setView(dialogTemplate);

                d = genderDialogBuilder.create();
                break;
            case DIALOG_GENDER_PREFERENCE_PICKER:
                AlertDialog.Builder genderPreferenceDialogBuilder = new AlertDialog.Builder(getActivity());

                dialogContent1.setText("Choose Gender Preference:");

                final Settings settings;

                if (ParseUser.getCurrentUser() != null) {
                    // The settings object may be only a reference that has not been loaded yet.
                    // isDataAvailable decides between reading it now and fetching it in the
                    // background.
                    settings = (Settings) ParseUser.getCurrentUser().getParseObject("settings");
                } else {
                    settings = null;
                }

                //Add Radio Group
                final RadioGroup gender_preference_choices = (RadioGroup) getActivity().getLayoutInflater().inflate(R.layout.gender_preference_choices, null);
                if (settings != null) {
                    if (settings.isDataAvailable()) {
                        boolean likesMen = settings.getLikesMale();
                        boolean likesWomen = settings.getLikesFemale();
                        // Both flags are checked first, then women only, then men only. Example:
                        // likesMale true and likesFemale false select PREFERENCE_MEN and the men
                        // button. If neither flag is true, nothing is checked and the choice stays
                        // at -1.
                        if (likesMen && likesWomen) {
                            gender_preference_choice = Globals.PREFERENCE_BOTH_GENDERS;
                            gender_preference_choices.check(R.id.both);
                        } else if (likesWomen) {
                            gender_preference_choice = Globals.PREFERENCE_WOMEN;
                            gender_preference_choices.check(R.id.women);
                        } else if (likesMen) {
                            gender_preference_choice = Globals.PREFERENCE_MEN;
                            gender_preference_choices.check(R.id.men);
                        }
                    } else {
                        // The fetch finishes later, usually after the change listener below is
                        // attached. Its check call then also runs that listener, which stores the
                        // same value again.
                        settings.fetchInBackground(new GetCallback<Settings>() {
                            @Override
                            public void done(Settings object, ParseException e) {
                                if (e == null) {
                                    boolean likesMen = object.getLikesMale();
                                    boolean likesWomen = object.getLikesFemale();
                                    if (likesMen && likesWomen) {
                                        gender_preference_choice = Globals.PREFERENCE_BOTH_GENDERS;
                                        gender_preference_choices.check(R.id.both);
                                    } else if (likesWomen) {
                                        gender_preference_choice = Globals.PREFERENCE_WOMEN;
                                        gender_preference_choices.check(R.id.women);
                                    } else if (likesMen) {
                                        gender_preference_choice = Globals.PREFERENCE_MEN;
                                        gender_preference_choices.check(R.id.men);
                                    }

                                } else {
                                    // On failure the preselection is left as it was. The error is
                                    // logged, and reported to the user while the dialog is still
                                    // attached.
                                    Crashlytics.logException(e);
                                    if (getActivity() != null) {
                                        ParseErrorHandler.handleParseError(e, getActivity());
                                        Toast.makeText(getActivity(), "Error with saving user. Please try again.", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // With no user or no settings, nothing is preselected and the choice is -1, so
                    // pressing Okay without picking reports -1 to the host.
                    gender_preference_choices.clearCheck();
                    gender_preference_choice = -1;
                }

                // Every change, including a cleared selection, rewrites the field, so it always
                // matches the selected button when the host reads it.
                gender_preference_choices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.men:
                                gender_preference_choice = Globals.PREFERENCE_MEN;
                                break;
                            case R.id.women:
                                gender_preference_choice = Globals.PREFERENCE_WOMEN;
                                break;
                            case R.id.both:
                                gender_preference_choice = Globals.PREFERENCE_BOTH_GENDERS;
                                break;
                            default:
                                gender_preference_choice = -1;
                                break;
                        }
                    }
                });
                // Added to the same container as the gender picker; only one of the two branches
                // runs per fragment, so the container never holds both groups.
                customContent.addView(gender_preference_choices);

                dialogContent2.setVisibility(View.GONE);
                positiveTextView.setText("Okay");
                negativeTextView.setText("Cancel");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onDialogNegativeClick(BaeDialogFragment.this);
                        BaeDialogFragment.this.dismiss();
                    }
                });

                genderPreferenceDialogBuilder.setView(dialogTemplate);

                d = genderPreferenceDialogBuilder.create();
                break;
            // Built as a plain Dialog with its own theme and layout, not through the template.
            // Unlike the spinners, back and touches outside it can cancel it.
            case DIALOG_COUNTDOWN:
                View countdown_dialog = getActivity().getLayoutInflater().inflate(
                        R.layout.countdown_dialog, null);
                Button get_more_swipes = (Button) countdown_dialog.findViewById(R.id.get_more_swipes);

                // Opens the invites dialog through MainActivity while leaving the countdown open.
                // The host must be MainActivity, or the click throws ClassCastException.
                get_more_swipes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)parentActivity).displayDialog(BaeDialogFragment.DIALOG_ID_BAE_INVITES_INFO);
                    }
                });

                ImageButton dismiss_countdownbutton = (ImageButton) countdown_dialog.findViewById(R.id.countdown_dismiss_button);

                dismiss_countdownbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaeDialogFragment.this.dismiss();
                    }
                });

                // The only place these fields are set, so updateTimeLeft and setMoreSwipesText
                // affect only a countdown fragment whose dialog has been created.
                timeLeft = (BaeTextView) countdown_dialog.findViewById(R.id.timeLeft);
                xMoreSwipes = (BaeTextView) countdown_dialog.findViewById(R.id.x_more_swipes);

                // Uses the captured parentActivity as context, together with the countdown theme.
                d = new Dialog(parentActivity, R.style.CountdownDialogTheme);
                d.setContentView(countdown_dialog);
                d.setCanceledOnTouchOutside(true);
                d.setCancelable(true);

                break;
            // Ids without a case, DIALOG_ID_ERROR among them, get no dialog at all.
            default:
                d = null;
                break;
        }

        return d;
    }

    /**
     * Only delegates to the superclass. The view fields such as timeLeft keep their references
     * after dismissal, so later update calls still reach them.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
