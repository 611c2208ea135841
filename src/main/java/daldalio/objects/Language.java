package daldalio.objects;

/**
 * A language: its code (mnemonic), its name and the code of its fullform table.
 */
public class Language {
	private Integer id;
	private String mnemonic;
	private String name;
	private String fullformCode;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getMnemonic() {
		return mnemonic;
	}

	public void setMnemonic(String mnemonic) {
		this.mnemonic = mnemonic;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullformCode() {
		return fullformCode;
	}

	public void setFullformCode(String fullformCode) {
		this.fullformCode = fullformCode;
	}
}
