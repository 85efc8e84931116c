/*
 * Interface for a configuration object that holds a single User.
 */
package com.torrazo.edeveloper.ssj.configurable;

public interface Conf {
	public User getUser();
	public void setUser(User user);
}
