/*
 * Runs the match, chat and push flows of MainActivity and ChatMessageListActivity against the
 * backend behind Backend. Users, likes and messages come from Backend and from cloud functions
 * called with each user's session, as the other user's app would call them. start logs a user in
 * and builds MainActivity into controller. openRow builds the chat screen into chat, pausing and
 * stopping the main screen in lifecycle order. rows and bubbles turn lists into strings, so one
 * equals or startsWith check covers a whole screen. close must run before controller is destroyed,
 * and tearDown keeps that order.
 */
package com.selrivik.bae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.parse.ParseTestAccess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The main screen of the user last passed to start; each start call replaces it.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The open chat screen, or null once close has run.
     */
    private ActivityController<ChatMessageListActivity> chat;

    @Before
    public void grantNetworkPermissions() {
        // A phone grants these normal permissions at install; Parse's eventually queue (deleteEventually) checks them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void tearDown() {
        // Closing the chat first restarts and resumes the main screen, so the following pause,
        // stop and destroy start from a resumed activity.
        if (chat != null) {
            close();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ParseTestAccess.reset();
    }

    @Test
    public void likeBothWaysShowsTheMatchInBothUsersMatchesLists() throws Exception {
        JSONObject place = Backend.somewhere();
        JSONObject max = user(place, "Max", "male");
        JSONObject ann = user(place, "Ann", "female");
        // match calls likeUser in both directions, which creates the Match.
        match(max, ann);

        ListView matches = openMatchesAndChats(start(max), "matches");
        // The date after "Matched on " depends on when the match was made, so only the prefix is
        // checked.
        Backend.waitFor(() -> rows(matches).startsWith("Ann|Matched on "), 20000);
        // start replaces controller, so the first user's main screen is destroyed here; otherwise
        // tearDown would only destroy the second one.
        controller.pause().stop().destroy();

        ListView annsMatches = openMatchesAndChats(start(ann), "matches");
        Backend.waitFor(() -> rows(annsMatches).startsWith("Max|Matched on "), 20000);
    }

    @Test
    public void sendingFromTheChatScreenSavesItAndMovesTheMatchToChats() throws Exception {
        JSONObject place = Backend.somewhere();
        JSONObject max = user(place, "Max", "male");
        JSONObject ann = user(place, "Ann", "female");
        String matchId = match(max, ann);
        MainActivity main = start(max);
        ListView matches = openMatchesAndChats(main, "matches");
        Backend.waitFor(() -> rows(matches).startsWith("Ann|"), 20000);
        ChatMessageListActivity chatScreen = openRow(main, matches);

        ((EditText) chatScreen.findViewById(R.id.editChatMessage)).setText("Hello Ann");
        chatScreen.findViewById(R.id.sendButton).performClick();
        // The bubble is asserted right after the click, before any wait, so it must already be on
        // screen while the save is still pending.
        assertEquals("R:Hello Ann;", bubbles(chatScreen.getListView()));

        Backend.waitFor(() -> Backend.find("Message", new JSONObject().put("matchId", matchId)
                .put("text", "Hello Ann").put("sender", max.getString("objectId"))).length() == 1, 20000);
        // badgesInfo, keyed by the receiver's objectId, must count one unread message for the
        // receiver.
        assertEquals(1, Backend.get("Match", matchId).getJSONObject("badgesInfo").getInt(ann.getString("objectId")));

        // After back and close, the main screen's chats list must show the text prefixed with
        // "You: ", and the match must have left the matches list.
        chatScreen.findViewById(R.id.profile_back_button).performClick();
        close();
        ListView chats = list(main, "chats");
        Backend.waitFor(() -> rows(chats).equals("Ann|You: Hello Ann;"), 20000);
        Backend.waitFor(() -> rows(matches).isEmpty(), 20000);
    }

    @Test
    public void aChatClosedBeforeTheOtherUserArrivesDoesNotCrash() throws Exception {
        JSONObject place = Backend.somewhere();
        JSONObject max = user(place, "Max", "male");
        match(max, user(place, "Ann", "female"));
        MainActivity main = start(max);
        ListView matches = openMatchesAndChats(main, "matches");
        Backend.waitFor(() -> rows(matches).startsWith("Ann|"), 20000);
        // The chat activity is created and destroyed at once, before its loading ends. settle then
        // lets late callbacks run, and the test passes as long as none of them throws.
        layOut(matches);
        matches.performItemClick(matches.getChildAt(0), 0, 0);
        Robolectric.buildActivity(ChatMessageListActivity.class, shadowOf(main).getNextStartedActivity()).create().destroy();
        Backend.settle(3000);
    }

    @Test
    public void openingTheChatShowsTheUnreadMessageAndMarksItRead() throws Exception {
        JSONObject place = Backend.somewhere();
        JSONObject max = user(place, "Max", "male");
        JSONObject ann = user(place, "Ann", "female");
        String matchId = match(max, ann);
        // The other user sends through sendMessage before the receiver's app starts.
        send(max, ann, matchId, "Hi there");

        MainActivity main = start(ann);
        ImageButton messagesIcon = (ImageButton) main.findViewById(R.id.messagesIcon);
        // The messages icon switching to bubble_new_message shows that the unread state reached
        // the main screen.
        Backend.waitFor(() -> shadowOf(messagesIcon.getDrawable()).getCreatedFromResId() == R.drawable.bubble_new_message, 20000);
        ListView chats = openMatchesAndChats(main, "chats");
        Backend.waitFor(() -> rows(chats).equals("Max|Hi there|unread;"), 20000);

        ChatMessageListActivity chatScreen = openRow(main, chats);
        Backend.waitFor(() -> bubbles(chatScreen.getListView()).equals("L:Hi there;"), 20000);
        // Opening the chat must bring the receiver's badge count on the Match back to 0.
        Backend.waitFor(() -> Backend.get("Match", matchId).getJSONObject("badgesInfo").getInt(ann.getString("objectId")) == 0, 20000);

        chatScreen.findViewById(R.id.details).performClick();
        // The poll uses peekNextStartedActivity because it leaves the intent in place for
        // getNextStartedActivity on the next line.
        Backend.waitFor(() -> shadowOf(chatScreen).peekNextStartedActivity() != null, 20000);
        Intent details = shadowOf(chatScreen).getNextStartedActivity();
        assertEquals(BaeSwipeCardInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(max.getString("objectId"), details.getStringExtra("userId"));
    }

    @Test
    public void removingAMatchThroughDialog3DeletesIt() throws Exception {
        JSONObject place = Backend.somewhere();
        JSONObject max = user(place, "Max", "male");
        JSONObject ann = user(place, "Ann", "female");
        String matchId = match(max, ann);
        MainActivity main = start(max);
        ListView matches = openMatchesAndChats(main, "matches");
        Backend.waitFor(() -> rows(matches).startsWith("Ann|"), 20000);

        SwipeLayout row = (SwipeLayout) matches.getChildAt(0);
        // open(false) shows the row's delete button without animation.
        row.open(false);
        row.findViewById(R.id.deleteMatch).performClick();
        // Idling lets the confirmation dialog fragment attach before dialog looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, dialog(main).dialog_id);
        dialog(main).getDialog().findViewById(R.id.positiveButton).performClick();

        // Looking up the Match by objectId returns no rows once it is deleted.
        Backend.waitFor(() -> Backend.find("Match", new JSONObject().put("objectId", matchId)).length() == 0, 20000);
        Backend.waitFor(() -> rows(matches).isEmpty(), 20000);
    }

    @Test
    public void matchPushOnMainActivityShowsDialog15WithTheOtherUsersName() throws Exception {
        JSONObject place = Backend.somewhere();
        JSONObject max = user(place, "Max", "male");
        JSONObject ann = user(place, "Ann", "female");
        // Only the first like happens before the main screen starts, so it starts with no match;
        // the second like creates the match and its push.
        like(max, ann);
        MainActivity main = start(max);
        like(ann, max);

        // Waits for a type 1 push addressed to the user and hands its payload straight to
        // MainActivity's receiver.
        deliver(push(max, 1), main.messageReceiver, main);
        BaeDialogFragment dialog = dialog(main);
        assertEquals(15, dialog.dialog_id);
        assertEquals("You and Ann", ((TextView) dialog.getDialog().findViewById(R.id.match_name)).getText().toString());

        // The dialog's chat button must start the chat with the other user's id.
        dialog.getDialog().findViewById(R.id.chat).performClick();
        Intent chatIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMessageListActivity.class.getName(), chatIntent.getComponent().getClassName());
        assertEquals(ann.getString("objectId"), chatIntent.getStringExtra("otherUserId"));
    }

    @Test
    public void messagePushReloadsTheOpenChat() throws Exception {
        JSONObject place = Backend.somewhere();
        JSONObject max = user(place, "Max", "male");
        JSONObject ann = user(place, "Ann", "female");
        String matchId = match(max, ann);
        MainActivity main = start(max);
        ListView matches = openMatchesAndChats(main, "matches");
        Backend.waitFor(() -> rows(matches).startsWith("Ann|"), 20000);
        ChatMessageListActivity chatScreen = openRow(main, matches);
        // Before any message, the empty chat shows the header for the other user and how long ago
        // the match was made.
        assertEquals("She swiped you right...", ((TextView) chatScreen.findViewById(R.id.emptyChat1)).getText().toString());
        assertEquals("just now", ((TextView) chatScreen.findViewById(R.id.timeSinceMatch)).getText().toString());

        send(ann, max, matchId, "Hi Max");
        // The type 0 push goes first to the main screen's receiver and then to the chat screen's,
        // each with its own activity as context.
        deliver(push(max, 0), main.messageReceiver, main, chatScreen.messageReceiver, chatScreen);
        Backend.waitFor(() -> bubbles(chatScreen.getListView()).equals("L:Hi Max;"), 20000);
    }

    /** Logs the user in and starts the main screen, as the app does after log-in. */
    private MainActivity start(JSONObject me) throws Exception {
        Backend.logIn(me);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Taps the messages icon, which opens the right menu; answers its "matches" or "chats" list. */
    private static ListView openMatchesAndChats(MainActivity main, String tag) throws Exception {
        main.findViewById(R.id.messagesIcon).performClick();
        return list(main, tag);
    }

    private static ListView list(MainActivity main, String tag) throws Exception {
        // Polls until the tagged fragment exists and has created its view, because getListView
        // needs that view; the limit is 10000.
        Backend.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null, 10000);
        return ((MatchChatList) main.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
    }

    /**
     * Taps the first row of a matches or chats list; starts the chat screen it opens, which covers the main screen,
     * and waits until it has loaded the other user (the empty-chat header then says "She" or "He") and its picture.
     */
    private ChatMessageListActivity openRow(MainActivity main, ListView list) throws Exception {
        // Without measure and layout the ListView has no child rows, and getChildAt(0) would
        // return null.
        layOut(list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMessageListActivity.class.getName(), intent.getComponent().getClassName());
        // Main pauses, the chat goes through create, start and resume, and only then does main
        // stop.
        controller.pause();
        chat = Robolectric.buildActivity(ChatMessageListActivity.class, intent).setup();
        controller.stop();
        TextView header = (TextView) chat.get().findViewById(R.id.emptyChat1);
        Backend.waitFor(() -> !header.getText().toString().startsWith("Bae"), 20000);
        // The other user's picture is still on its way: let it land, as a user reading the chat would.
        Backend.settle(1000);
        return chat.get();
    }

    /** The chat screen goes away and the main screen comes back, in the order Android runs it. */
    private void close() {
        // The reverse order: chat pauses, main restarts and resumes, then the chat stops and is
        // destroyed.
        chat.pause();
        controller.restart().resume();
        chat.stop().destroy();
        // Cleared so that tearDown does not close it a second time.
        chat = null;
        // Runs the work posted during these lifecycle changes before the caller reads any views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BaeDialogFragment dialog(MainActivity main) {
        // Uses the framework getFragmentManager, not the support manager that list uses.
        return (BaeDialogFragment) main.getFragmentManager().findFragmentByTag(main.getString(R.string.dialog_fragment_tag_general));
    }

    private static void layOut(View view) {
        // Exact 1080 by 1920 specs make the list create enough rows to fill that area.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The shown rows of a matches or chats list, each "name|text below the name[|unread];". */
    private static String rows(ListView list) {
        layOut(list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Hidden rows and rows without text1 are skipped; an unread chat row reads like
            // "Max|Hi there|unread;".
            if (row.getVisibility() == View.VISIBLE && row.findViewById(android.R.id.text1) != null) {
                rows.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append('|')
                        .append(((TextView) row.findViewById(R.id.match_date)).getText())
                        .append(row.findViewById(R.id.new_item).getVisibility() == View.VISIBLE ? "|unread" : "").append(';');
            }
        }
        return rows.toString();
    }

    /** The shown bubbles of a chat, oldest first, each "R:text;" (right, mine) or "L:text;" (left, the other user's). */
    private static String bubbles(ListView list) {
        layOut(list);
        StringBuilder bubbles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The right layout is checked first; a row with neither layout visible adds nothing.
            if (row.findViewById(R.id.right_chat_layout).getVisibility() == View.VISIBLE) {
                bubbles.append("R:").append(((TextView) row.findViewById(R.id.message_right)).getText()).append(';');
            } else if (row.findViewById(R.id.left_chat_layout).getVisibility() == View.VISIBLE) {
                bubbles.append("L:").append(((TextView) row.findViewById(R.id.message_left)).getText()).append(';');
            }
        }
        return bubbles.toString();
    }

    /** The payload of the newest push of that type the backend sent to the user (parse-server keeps it in _PushStatus). */
    private static String push(JSONObject receiver, int type) throws Exception {
        // Matches _PushStatus rows whose stored query contains the user's objectId as a regex.
        JSONObject where = new JSONObject().put("query", new JSONObject().put("$regex", receiver.getString("objectId")));
        // A one-element array, so the lambda can record the payload it finds.
        String[] payload = new String[1];
        Backend.waitFor(() -> {
            JSONArray pushes = Backend.find("_PushStatus", where);
            // Stops at the first row whose payload type equals the one asked for; a payload
            // without a type reads as -1.
            for (int i = 0; i < pushes.length() && payload[0] == null; i++) {
                if (new JSONObject(pushes.getJSONObject(i).getString("payload")).optInt("type", -1) == type) {
                    payload[0] = pushes.getJSONObject(i).getString("payload");
                }
            }
            return payload[0] != null;
        }, 20000);
        return payload[0];
    }

    /**
     * Delivers a push as the Parse SDK does: a RECEIVE broadcast with the payload in "com.parse.Data", which Android
     * hands to each receiver an activity registered, with that activity as the context (Robolectric's own broadcast
     * would pass the activity's ContextImpl instead). Arguments: receiver, activity, receiver, activity, ...
     */
    private static void deliver(String payload, Object... receiversAndActivities) {
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", payload);
        // Arguments are read in pairs: the even index holds the receiver and the odd index holds
        // its activity.
        for (int i = 0; i < receiversAndActivities.length; i += 2) {
            ((BroadcastReceiver) receiversAndActivities[i]).onReceive((Context) receiversAndActivities[i + 1], intent);
            // Idling after each delivery runs whatever that receiver posted before the next
            // receiver is called.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static JSONObject user(JSONObject place, String name, String gender) throws Exception {
        // Every user made here is 30 years old and has a single profilePicture.
        return Backend.newUser(new JSONObject().put("name", name).put("age", 30).put("gender", gender)
                .put("Location", place).put("profilePicture", Backend.picture()));
    }

    /** A match of both users, made as a right swipe of each makes it; answers its objectId. */
    private static String match(JSONObject user, JSONObject other) throws Exception {
        like(user, other);
        like(other, user);
        // $all over both user pointers finds a Match whose users array holds both users.
        JSONObject users = new JSONObject().put("$all", new JSONArray()
                .put(Backend.pointer("_User", user.getString("objectId"))).put(Backend.pointer("_User", other.getString("objectId"))));
        // Takes the first result; if the two likeUser calls left no Match, getJSONObject(0)
        // throws.
        return Backend.find("Match", new JSONObject().put("users", users)).getJSONObject(0).getString("objectId");
    }

    private static void like(JSONObject user, JSONObject other) throws Exception {
        // shouldDecrementSwipes is true, as for a like made from the deck.
        call(user, "likeUser", new JSONObject().put("userId", other.getString("objectId")).put("shouldDecrementSwipes", true));
    }

    /** The user's app sends a message in the chat of the match, as its send button does. */
    private static void send(JSONObject user, JSONObject other, String matchId, String text) throws Exception {
        call(user, "sendMessage", new JSONObject().put("matchId", matchId).put("userId", other.getString("objectId"))
                .put("message", new JSONObject().put("sender", user.getString("objectId")).put("text", text)));
    }

    /** Calls a cloud function as the user's app does: with the client key and the user's own session. */
    private static void call(JSONObject user, String function, JSONObject params) throws Exception {
        // The request carries the application id, the client key and the user's session token, so
        // the function runs as that user.
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.SERVER + "functions/" + function).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", Backend.APP_ID);
        c.setRequestProperty("X-Parse-Client-Key", "baeClientKey");
        c.setRequestProperty("X-Parse-Session-Token", user.getString("sessionToken"));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(params.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // Failed responses are read from getErrorStream, so the assertion message can include the
        // body; the null check covers a connection that gives no stream.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // The message holds the function name and the full response body, so a failed call shows
        // the server's reply.
        assertEquals(function + ": " + out.toString("UTF-8"), 200, code);
    }
}
