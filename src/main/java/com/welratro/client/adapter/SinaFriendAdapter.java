/*
 * Serves rows of a database cursor as name suggestions, displaying each row's sina_name column and
 * returning it as the picked text. When the filter runs a query, an installed FilterQueryProvider
 * takes precedence. Otherwise the typed text goes to a UserController created in the constructor.
 */
package com.welratro.client.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.welratro.client.R;
import com.welratro.client.controller.UserController;

public class SinaFriendAdapter extends CursorAdapter {

	private UserController uc = null;
	
	public SinaFriendAdapter(Context ctx, Cursor cursor) {
		super(ctx, cursor);
		uc = new UserController(ctx);
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {
		TextView tvUsername = (TextView) view.findViewById(R.id.tvUsername);
		tvUsername.setText(cursor.getString(cursor.getColumnIndex("sina_name")));
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		// The row is inflated against the parent without being attached, so the parent's layout
		// parameters apply while the list adds the row itself.
		View v = LayoutInflater.from(ctx).inflate(R.layout.user_row, parent, false);
		bindView(v,ctx, cursor);
		return v;
	}

    /**
     * A picked row is put in the field as its sina_name.
     */
    @Override 
    public CharSequence convertToString(Cursor cursor) { 

		return cursor.getString((cursor.getColumnIndex("sina_name"))); 
    } 

    @Override 
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) { 

		Cursor currentCursor;
        if (getFilterQueryProvider() != null) {
            currentCursor = getFilterQueryProvider().runQuery(constraint);
        } else {
            // A null constraint becomes an empty string before it reaches fetchAllUsers.
            String selection = "";
            if (constraint != null) {
            	selection = constraint.toString();
            }
            currentCursor = uc.fetchAllUsers(selection);
        }

        return currentCursor;
    } 
}
