/*
 * Holds the user's username, password, forname, sirname and company name as plain properties, all
 * null until set.
 */
package daldalio.objects;

/**
 * The signed-in user.
 */
public class User {
	private String username;
	private String password;
	private String forname;
	private String sirname;
	private String companyName;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getForname() {
		return forname;
	}

	public void setForname(String forname) {
		this.forname = forname;
	}

	public String getSirname() {
		return sirname;
	}

	public void setSirname(String sirname) {
		this.sirname = sirname;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
}
