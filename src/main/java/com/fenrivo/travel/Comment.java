/*
 * Holds one review: author nick, numeric rating and text, set once in the constructor and read
 * through getters.
 */
package com.fenrivo.travel;

public class Comment {
	String nick;
	int rating;
	String text;
	public Comment(String nick, int rating, String text) {
		this.nick = nick;
		this.rating = rating;
		this.text = text;
	}
	public String getNick() {
		return nick;
	}
	public int getRating() {
		return rating;
	}
	public String getText() {
		return text;
	}

}
