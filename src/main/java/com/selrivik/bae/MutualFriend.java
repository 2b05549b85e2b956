/*
 * Holds one friend's id, first name and picture URL in a Bundle, built either from a given Bundle
 * or from a JSON object, and returns null for each field when there is no Bundle.
 */
package com.selrivik.bae;

import android.os.Bundle;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class MutualFriend extends RowItem {
    Bundle info = null;
	public MutualFriend(@NotNull Bundle b) {
        super(-1, "");
		info = b;
	}
	/**
	 * The picture URL is read from picture.data.url. If picture, data or url is missing, the
	 * stored picture is null, and id and name are likewise null when their keys are absent.
	 */
	public MutualFriend(@NotNull JSONObject o) {
        super(-1, "");
		info = new Bundle();
		String id = o.optString("id", null);
		String first_name = o.optString("first_name", null);
		JSONObject picture_object = o.optJSONObject("picture");
		String picture = null;
		if(picture_object != null) {
			JSONObject data = picture_object.optJSONObject("data");
			if(data != null) {
				picture = data.optString("url", null);
			}
		}
		info.putString("id", id);
		info.putString("first_name", first_name);
		info.putString("picture", picture);
	}
	
	public String getId() {
		return info == null ? null : info.getString("id");
	}
	
	public String getPicture() {
		return info == null ? null : info.getString("picture");
	}
	
	public String getName() {
		return info == null ? null : info.getString("first_name");
	}

}
