/*
 * Holds one publication's id, name, language code, update date and its online, installed and
 * active flags as plain properties.
 */
package daldalio.objects;

import java.util.Date;

/**
 * A dictionary. Its language is the code of its headwords' language; online ones come from the
 * server, the others are the user's own word lists.
 */
public class Publication {
	private Integer id;
	private String name;
	private String language;
	private Date updated;
	/**
	 * The three flags start false until set.
	 */
	private boolean online;
	private boolean installed;
	private boolean active;

	public Publication() {
	}

	/**
	 * Sets only id, name and language; updated stays null and all flags stay false.
	 */
	public Publication(Integer id, String name, String language) {
		this.id = id;
		this.name = name;
		this.language = language;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
