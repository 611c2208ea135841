/*
 * Holds a product's id, name, update date and the ids of the publications it grants, as plain
 * properties.
 */
package daldalio.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A product the user can have access to: a set of publications.
 */
public class Product {
	private Integer id;
	private String name;
	private Date updated;
	/**
	 * Starts as an empty list. The getter returns this same list, so changes made through it
	 * change the product.
	 */
	private List<Integer> publicationIds = new ArrayList<Integer>();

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

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public List<Integer> getPublicationIds() {
		return publicationIds;
	}

	public void setPublicationIds(List<Integer> publicationIds) {
		this.publicationIds = publicationIds;
	}
}
