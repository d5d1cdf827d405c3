/*
 * Callbacks for the outcome of loading user SQL: completion or a failure.
 */
package it.ies.mdbdroid.components.login;

interface UserLoginFragmentInterface {
    void doneLoadingUserSql();

    void errorLoadingUserSql(Throwable throwable);
}
