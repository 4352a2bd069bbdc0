package com.fenrivo.travel;

public class Comment {
	String nick;
	int rating;
	String text;
	public Comment(String name, int rating, String text) {
		this.nick = name;
		this.rating = rating;
		this.text = text;
	}
	public String getNick() {
		return nick;
	}
	public int rating() {
		return rating;
	}
	public String getText() {
		return text;
	}

}
