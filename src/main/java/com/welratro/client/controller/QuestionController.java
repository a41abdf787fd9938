/*
 * Keeps a local SQLite row per question id, holding this install's vote and cached yes, no and
 * answer counts, through the shared TDBHelper. vote changes the stored counts by the change in
 * vote. update overwrites a row with given values, inserting it when none matches. voteTypeById
 * reads the vote back.
 */
package com.welratro.client.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welratro.client.model.Question;
import com.welratro.client.util.TDBHelper;

/**
 * This install's vote and the last known counts of each question.
 */
public class QuestionController {
	private TDBHelper dbHelper;

	public QuestionController(Context context) {
		dbHelper = TDBHelper.getHelper(context);
	}

	/** Moves the stored vote and counts from before ("yes"/"no"/"none") to after. */
	public void vote(String questionId, String before, String after) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int yes = 0, no = 0;
		// Reading the current counts first lets a vote be applied as a change; a missing row
		// starts from 0 yes and 0 no.
		Cursor cursor = questionById(questionId);
		boolean exists = cursor.moveToFirst();
		if (exists) {
			yes = cursor.getInt(cursor.getColumnIndex(Question.COL_YES_CNT));
			no = cursor.getInt(cursor.getColumnIndex(Question.COL_NO_CNT));
		}
		cursor.close();
		// Example: a row with 3 yes and 1 no, before "yes" and after "no", ends with 2 yes and 2
		// no. The clamp keeps a count from going below zero.
		if ("yes".equals(before)) yes = Math.max(0, yes - 1);
		if ("no".equals(before)) no = Math.max(0, no - 1);
		if ("yes".equals(after)) yes++;
		if ("no".equals(after)) no++;
		ContentValues values = new ContentValues();
		values.put(Question.COL_VOTE_TYPE, after);
		values.put(Question.COL_YES_CNT, yes);
		values.put(Question.COL_NO_CNT, no);
		if (exists) {
			db.update(Question.DATABASE_TABLE, values, Question.COL_QUESTION_ID + " = ?", new String[] { questionId });
		} else {
			values.put(Question.COL_QUESTION_ID, questionId);
			db.insert(Question.DATABASE_TABLE, null, values);
		}
	}

	/** "yes", "no", or "none" when this install has not voted. */
	public String voteTypeById(String questionId) {
		Cursor cursor = questionById(questionId);
		String voteType = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(Question.COL_VOTE_TYPE)) : "none";
		cursor.close();
		return voteType;
	}

	public void update(String questionId, String voteType, Integer yesCnt, Integer noCnt, Integer answerCnt) {
		ContentValues values = new ContentValues();
		values.put(Question.COL_QUESTION_ID, questionId);
		values.put(Question.COL_VOTE_TYPE, voteType);
		values.put(Question.COL_YES_CNT, yesCnt);
		values.put(Question.COL_NO_CNT, noCnt);
		values.put(Question.COL_ANSWER_CNT, answerCnt);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// update returns the number of rows changed, and 0 means no row has this id, so the row is
		// inserted instead.
		if (db.update(Question.DATABASE_TABLE, values, Question.COL_QUESTION_ID + " = ?", new String[] { questionId }) == 0) {
			db.insert(Question.DATABASE_TABLE, null, values);
		}
	}

	public Cursor questionById(String questionId) {
		// The caller owns the returned cursor and must close it.
		return dbHelper.getReadableDatabase().query(Question.DATABASE_TABLE, null,
				Question.COL_QUESTION_ID + " = ?", new String[] { questionId }, null, null, null);
	}
}
