/*
 * Declares an empty public class in the mail package, with no members.
 */
package com.alrolia.mail;

public class MailGunWrapper {

}
