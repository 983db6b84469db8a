package com.peldedex.android.videos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldedex.android.videos.R;
import com.peldedex.android.videos.fragments.TuvituHomeFragment;
import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.provider.MyDatabase;

/**
 * Adds a playlist by name, the way MainActivity's add item saves a page: a playlist_categories
 * row whose title and link are the name. A name already stored is not written twice. The result
 * tells MainActivity to refresh its home page and drawer.
 */
public class AddActivity extends AppCompatActivity implements View.OnClickListener {
	private EditText name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add);
		name = (EditText) findViewById(R.id.name);
		findViewById(R.id.button_add).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String value = name.getText().toString();
		// An empty name saves nothing and keeps the screen open.
		if (value.length() == 0) {
			Toast.makeText(this, getResources().getString(R.string.msg_playlist_name_cannot_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		Content co = new Content();
		co.setTitle(value);
		co.setLink(value);
		co.setCategory("0");
		if (co.getLink().startsWith("@") || co.getLink().startsWith("#")) {
			co.setAttribute1("3");
		}
		MyDatabase db = new MyDatabase(this, TuvituHomeFragment.DBNAME).open();
		if (!db.hasItem(value)) {
			db.createItem(co);
		}
		db.close();
		Toast.makeText(this, getResources().getString(R.string.was_added_title) + " '" + value + "'", Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK, new Intent());
		finish();
	}
}
