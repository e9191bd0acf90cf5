/*
 * Working replacement for the DBE core bundle's user properties bean.
 */
package com.tallarix.eevee.urm.core.impl.userprofile;

import java.util.Map;

/**
 * The editable properties of an RPM user.
 */
public class DBEUserPropertiesBean {
	private Integer userId;
	private boolean active;
	private String domain;
	private String userName;
	private String password;
	private String firstName;
	private String lastName;
	private String title;
	private String department;
	private String email;
	private String phone;
	private String mobile;

	/** Fills the properties from an RPM user record. */
	void read(Map<String, Object> record) {
		userId = Integer.valueOf(String.valueOf(record.get("id")));
		active = Boolean.TRUE.equals(record.get("active"));
		domain = (String) record.get("domain");
		userName = (String) record.get("userName");
		password = (String) record.get("password");
		firstName = (String) record.get("firstName");
		lastName = (String) record.get("lastName");
		title = (String) record.get("title");
		department = (String) record.get("department");
		email = (String) record.get("email");
		phone = (String) record.get("phone");
		mobile = (String) record.get("mobile");
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
