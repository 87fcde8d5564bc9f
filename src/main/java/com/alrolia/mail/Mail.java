package com.alrolia.mail;

/**
 * Data structure for a mail
 * 
 */
public class Mail {

	public String to;
	public String subject;
	public String message;
	public String html;

}
