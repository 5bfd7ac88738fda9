package org.elroro.db.hib;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/** A caller's entity for the Hibernate tests. */
@Entity
public class Publisher {
	private Long id;
	private String name;

	@Id
	@GeneratedValue
	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
