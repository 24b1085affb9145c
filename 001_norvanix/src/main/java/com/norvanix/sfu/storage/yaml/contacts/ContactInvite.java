/*
 * Mutable bean that names the inviting and the invited user, with an empty constructor for
 * bean-style loading; toString prints both fields, which is all the record holds.
 */
package com.norvanix.sfu.storage.yaml.contacts;

/**
 * An invitation from one user to another to become contacts.
 */
public class ContactInvite {
    private String from;
    private String to;

    public ContactInvite() {
    }

    public ContactInvite(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }

    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }

    @Override
    public String toString() {
        return "ContactInvite{from='" + from + "', to='" + to + "'}";
    }
}
