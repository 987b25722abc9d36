/*
 * Lets the user pick a classroom. onCreate posts the stored k value to the room endpoint, and
 * DoGetRoomList parses the returned JSON array. With one room it stores that room and opens the
 * teacher or home screen by user type. With several rooms it either jumps to the room already
 * stored in settings or fills the list; a list click stores the chosen room and navigates the same
 * way. Back, from the top bar or the key, returns to the login screen.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.data.Room;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.TopBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectRoomActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	ListView roomList;
	/**
	 * Backs the list adapter and is filled only in the branch for more than one room.
	 */
	List<Room> rooms;
	TopBar topBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_room);

		topBar = new TopBar(this, getResources().getString(R.string.select_room_title), false);
		topBar.setOnReturnClick(new View.OnClickListener() {
			public void onClick(View arg0) {
				startActivityAndFinish(new Intent(SelectRoomActivity.this, LoginActivity.class));
			}
		});

		rooms = new ArrayList<Room>();
		roomList = (ListView) findViewById(R.id.select_room_list);
		roomList.setOnItemClickListener(this);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("k", SettingHelper.getK(this)));

		new DoGetRoomList(this, params, "https://i.eduroom.example/room").execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first, non-repeated back press is handled, so holding the key does not start
		// the login screen again and again.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityAndFinish(intent);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	class DoGetRoomList extends DoHttpPostBase {
		public DoGetRoomList(BaseActivity context, ArrayList<NameValuePair> params, String url) {
			super(context, params, url);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The raw reply is logged before the success check, so failed replies are logged too.
			Log.d("room", getResult());

			boolean succeed = isSucceed();
			try {
				if (succeed) {
					JSONArray array = new JSONArray(getResult());

					// The count is stored before any branch, so zero rooms is saved as 0.
					SettingHelper.setRoomCount(getActivity(), array.length());

					// The branch is picked by array length: more than 1 shows or skips the list, 0
					// shows a message, and exactly 1 selects that room automatically.
					if (array.length() > 1) {
						for (int i = 0; i < array.length(); ++i) {
							JSONObject obj = array.getJSONObject(i);
							
							// If any entry's rid equals the stored room id, the list is skipped.
							// Rooms added to the list before that entry are never shown, because
							// the method returns before the adapter is set.
							if(obj.getString("rid").equals(SettingHelper.getRoomID(getActivity()))){
								SettingHelper.setRoomName(getActivity(), obj.getString("rname"));
								// User type 1 opens the teacher screen and 0 opens the home
								// screen; any other value starts no screen.
								switch (SettingHelper.getUserType(mContext)) {
									case 1:
										startActivityAndFinish(new Intent(getActivity(), TeatherActivity.class));
										break;
									case 0:
										startActivityAndFinish(new Intent(getActivity(), NewHomeActivity.class));
										break;
								}
								// finish() and return stop the loop, so the remaining entries are
								// neither added nor shown.
								finish();
								return;
							}

							Room room = new Room();

							room.setID(obj.getString("rid"));
							room.setName(obj.getString("rname"));
							room.setFaceUrl(obj.getString("face"));
							room.setStatus(obj.getInt("status"));
							room.setSummary(obj.getString("summary"));
							room.setEndDate(obj.getString("enddate"));

							rooms.add(room);
						}

						// The adapter is built once, after every entry has been parsed.
						Room.RoomAdapter adapter = new Room.RoomAdapter(getActivity(), rooms);
						roomList.setAdapter(adapter);
					} else if (array.length() == 0) {
						showMessage("您还没有加入任何教室");
					} else {
						// With exactly one room, its rid overwrites any previously stored room id.
						JSONObject obj = array.getJSONObject(0);
						
						SettingHelper.setRoomID(getActivity(), obj.getString("rid"));
						SettingHelper.setRoomName(getActivity(), obj.getString("rname"));

						switch (SettingHelper.getUserType(mContext)) {
							case 1:
								startActivityAndFinish(new Intent(getActivity(), TeatherActivity.class));
								break;
							case 0:
								startActivityAndFinish(new Intent(getActivity(), NewHomeActivity.class));
								break;
						}
					}
				}

			} catch (JSONException e) {
				// A JSON error is only logged, so the list stays empty and no screen is opened.
				Log.d("room", e.toString());
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast expects each row view's tag to be a Room.
		Room room = (Room) view.getTag();
		SettingHelper.setRoomID(this, room.getID());
		SettingHelper.setRoomName(this, room.getName());
		
		switch (SettingHelper.getUserType(this)) {
			case 1:
				startActivityAndFinish(new Intent(this, TeatherActivity.class));
				break;
			case 0:
				startActivityAndFinish(new Intent(this, NewHomeActivity.class));
				break;
		}
	}
}
