/*
 * Interface for a user record exposing a read-write application name.
 */
package com.torrazo.edeveloper.ssj.configurable;

public interface  User {
  public void setApplicationName(String value);
  public String getApplicationName();
}
