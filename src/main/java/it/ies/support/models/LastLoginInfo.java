/*
 * Pairs a user with a vehicle and records when the two-argument constructor ran.
 */
package it.ies.support.models;

import java.io.Serializable;
import java.util.Date;

public class LastLoginInfo implements Serializable {

    public User user;
    public Mezzo mezzo;
    public Date lastLogin;


    public LastLoginInfo() {
    }

    public LastLoginInfo(User user,Mezzo mezzo) {

        this.user = user;
        this.mezzo = mezzo;
        // new Date() takes the current system time.
        this.lastLogin = new Date();

    }
}
