/*
 * Records one entry in a user's contact map, keyed by the contact's id. It holds whether the
 * invite was confirmed, whether the contact is marked favourite, and the invite it came from.
 * SFUYAMLStorage sets confirmed on both sides in confirmContact and toggles favourite.
 */
package com.norvanix.sfu.storage.yaml.contacts;

/**
 * Contact
 */
public class Contact {

    private String id;

    private boolean confirmed;

    private boolean favourite;

    private ContactInvite invite;

    public Contact() {
    }

    /**
     * This constructor leaves favourite false; the four-argument constructor chains here and then
     * sets it.
     */
    public Contact(String id, boolean confirmed, ContactInvite invite) {
        this.id = id;
        this.confirmed = confirmed;
        this.invite = invite;
    }

    public Contact(String id, boolean confirmed, ContactInvite invite, boolean favourite) {
        this(id, confirmed, invite);
        this.favourite = favourite;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public ContactInvite getInvite() {
        return invite;
    }

    public void setInvite(ContactInvite invite) {
        this.invite = invite;
    }
}
