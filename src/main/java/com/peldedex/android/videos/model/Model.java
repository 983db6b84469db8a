package com.peldedex.android.videos.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.peldedex.android.videos.util.Resource;

import java.util.Date;
import java.util.Objects;

/**
 * Fields shared by every item: id, title, description, link, image URL, date and the source code.
 * The string fields start as "" because callers call equals on them, and the title and link
 * columns are NOT NULL.
 */
public class Model {
	private String id = "";
	private String title = "";
	private String description = "";
	private String link = "";
	private String image = "";
	private String code = "";
	private Date date;
	private Bitmap thumbnail;

	public Model() {
	}

	public Model(String id, String title, String description, String link, Date date, String image) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.link = link;
		this.date = date;
		this.image = image;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Returns the bitmap set with setThumbnail. Given a context, a missing one is first fetched from
	 * the image URL.
	 */
	public Bitmap getThumbnail(Context context) {
		if (thumbnail == null && context != null) {
			thumbnail = Resource.getBitmap(context, image, true);
		}
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * Two items are the same video when code, link and title match, so a page fetched again is
	 * found already present (GridAdapter.addItems).
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Model)) return false;
		Model m = (Model) o;
		return Objects.equals(code, m.code) && Objects.equals(link, m.link) && Objects.equals(title, m.title);
	}

	@Override
	public int hashCode() {
		return Objects.hash(code, link, title);
	}
}
