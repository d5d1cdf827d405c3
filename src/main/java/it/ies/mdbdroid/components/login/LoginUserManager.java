/*
 * Tracks who is logged in on the device: an operator user and optionally a Mezzo, both held in
 * static fields that every instance shares and that are mirrored into the drawer activity. The
 * constructor builds an MDB client from license custom data, lists the tables to sync into a local
 * users.db, binds the messenger service and restores a saved login if it is still inside the
 * LOGIN_TIMEOUT window. Fragments start a load with loadUserInfo or initUserInfo and are told the
 * outcome through doneLoadingUserSql or errorLoadingUserSql; after that they query users and Mezzo
 * rows here. List picks, typed credentials and codes received from the service all end in
 * userSelected or mezzoSelected, which update the static state and, when asked, persist it as JSON
 * in shared preferences.
 */
package it.ies.mdbdroid.components.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.managers.dataobjects.DBStartingClass;
import it.ies.support.R;
import it.ies.support.common.Common;
import it.ies.support.components.IesToast;
import it.ies.support.drawer.IesDrawerActivity;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.models.LastLoginInfo;
import it.ies.support.models.Mezzo;
import it.ies.support.models.Operatori;
import it.ies.support.models.User;
import it.ies.support.services.IesMessengerManager;
import it.ies.support.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * Implements MDB.MDBListener to learn when the users.db load ends, and
 * IesMessengerManager.OnNewMessageResponse to receive codes pushed by the bound service.
 */
public class LoginUserManager implements MDB.MDBListener, IesMessengerManager.OnNewMessageResponse {

  /**
   * Stored in backAction by goToSelect and goToIdent so that backPressed knows to reopen the login
   * fragment.
   */
  private static final Integer LOGIN_FRAGMENT = 1;
  private static final String TAG = "LOGIN_USER_FRAGMENT";
  private static boolean filterCompany;

  /**
   * Read in the constructor, so it must be set through setFilterOpertori before a manager is built
   * for the operator tables to be synced; getUserList also reads it to restrict users to those
   * with an active operator row.
   */
  private static boolean filterOpertori;
  private final IesDrawerActivity ctx;
  private final MDB userManager;
  private final List<DBStartingClass> initialClasses;
  private final SharedPreferences sharedPref;
  private final JsonLicenseResponse licenseResponse;
  /**
   * Static, so isUserLogged, getCurrentUser and getMezziList see the same login from any instance;
   * logout clears it without touching the saved preferences entry.
   */
  private static User currentUser;
  private static Mezzo currentMezzo;
  /**
   * Stays null until a select or ident screen has been opened, and while it is null backPressed
   * does nothing.
   */
  private Integer backAction;
  IesMessengerManager iesMessengerManager;
  /**
   * Only the most recent caller is notified when a load finishes; a caller that asks while a load
   * is already running replaces the earlier one and receives that running load's result.
   */
  private UserLoginFragmentInterface latestCaller;
  /**
   * Set before a load starts and cleared in both onLoadingDone and onLoadingDoneWithError; while
   * it is true, new load requests only update latestCaller.
   */
  private volatile boolean loading;

  public LoginUserManager(IesDrawerActivity ctx, JsonLicenseResponse licenseResponse) {
    this.ctx = ctx;
    this.licenseResponse = licenseResponse;
    // Each of username, password and URL prefers the MDB-specific custom field and falls back to
    // the _WS field only when the first is empty; for example, an empty URL_MDBAPI gives the
    // URL_WS value, to which a "/" is appended below.
    String username = (!licenseResponse.GetCustomData("USERNAME").isEmpty()) ? licenseResponse.GetCustomData("USERNAME") : licenseResponse.GetCustomData("USERNAME_WS");
    String pass = (!licenseResponse.GetCustomData("PASSWORD").isEmpty()) ? licenseResponse.GetCustomData("PASSWORD") : licenseResponse.GetCustomData("PASSWORD_WS");
    String url = (!licenseResponse.GetCustomData("URL_MDBAPI").isEmpty()) ? licenseResponse.GetCustomData("URL_MDBAPI") : licenseResponse.GetCustomData("URL_WS");

    this.sharedPref = ctx.getSharedPreferences(
      ctx.getString(R.string.user_data), Context.MODE_PRIVATE);
    // The device name is read from preferences under IES_DEVICENAME and is empty when it has not
    // been stored.
    userManager = new MDB(ctx, url + "/", username, pass, "", this.sharedPref.getString("IES_DEVICENAME", ""), 300);

    userManager.setMDBListener(this);

    userManager.setLicenseInfo(licenseResponse);
    this.initialClasses = new ArrayList<>();

    DBStartingClass userClass = new DBStartingClass();
    userClass.TableName = "$$S_Users";
    userClass.KeyFields = Collections.singletonList("id");

    DBStartingClass mezziClass = new DBStartingClass();
    mezziClass.TableName = "p_anagraficamezzi";
    mezziClass.KeyFields = Collections.singletonList("id");

    DBStartingClass  categorieClass = new DBStartingClass();
    categorieClass.TableName = "p_categoriemezzi";
    categorieClass.KeyFields = Collections.singletonList("id");

    // The Mezzo, category and user tables, each keyed on id, are always synced; the four
    // operator-related tables are added only when filterOpertori is already true at construction.
    initialClasses.add(mezziClass);
    initialClasses.add(categorieClass);
    initialClasses.add(userClass);
    if (filterOpertori) {
      DBStartingClass operatoriClass = new DBStartingClass();
      operatoriClass.TableName = "operatori";
      operatoriClass.KeyFields = Collections.singletonList("id");
      initialClasses.add(operatoriClass);

      DBStartingClass operatoriEntiClass = new DBStartingClass();
      operatoriEntiClass.TableName = "operatori_enti";
      operatoriEntiClass.KeyFields = Collections.singletonList("id");
      initialClasses.add(operatoriEntiClass);

      DBStartingClass entiClass = new DBStartingClass();
      entiClass.TableName = "enti";
      entiClass.KeyFields = Collections.singletonList("id");
      initialClasses.add(entiClass);

      DBStartingClass accessClass = new DBStartingClass();
      accessClass.TableName = "$$S_UsersAccessCodes";
      accessClass.KeyFields = Collections.singletonList("id");
      initialClasses.add(accessClass);
    }
    // Binding happens here and unbinding only in finalize; onServiceDisconnected keeps rebinding
    // until the connection is back.
    iesMessengerManager = new IesMessengerManager(ctx, this);
    iesMessengerManager.doBindService();
    // These run last because loadPrevUser calls setUser and setMezzo, which use ctx and sharedPref
    // assigned above.
    checkIfOkConfig();
    loadPrevUser();
  }

  /**
   * Restores the user and Mezzo saved by saveCurrentStatus when the save is younger than
   * LOGIN_TIMEOUT hours; false is passed so restoring does not write preferences again, and an
   * expired entry is left in place.
   */
  private void loadPrevUser() {
    String fake = sharedPref.getString("LOGIN_USER_INFO", null);
    if (fake != null && !fake.equals("")) {
      Gson gson = new Gson();
      LastLoginInfo prevuser = gson.fromJson(fake, LastLoginInfo.class);

      String timeOutStr = licenseResponse.GetCustomData("LOGIN_TIMEOUT");
      // An empty LOGIN_TIMEOUT means 1 hour; a non-numeric value makes Integer.parseInt throw
      // NumberFormatException, which leaves the constructor.
      int timeout = timeOutStr.equals("") ? 1 : Integer.parseInt(timeOutStr);
      long saved = prevuser.lastLogin.getTime();
      long now = new Date().getTime();
      long diff = now - saved; // in milliseconds
      // timeout is expressed in hours
      if (diff < (long) timeout * 60 * 60 * 1000) {
        Timber.tag(TAG).d("STILL_LOGGED");
        setUser(prevuser.user, false);
        if (prevuser.mezzo != null) {
          setMezzo(prevuser.mezzo, false);
        }
      }
    }
  }


  /**
   * Serialises the current user and Mezzo together, so saving after a change to one also rewrites
   * the other with whatever is currently held; apply() writes in the background.
   */
  private void saveCurrentStatus() {
    LastLoginInfo lastLoginInfo = new LastLoginInfo(getCurrentUser(), getCurrentMezzo());
    Gson gson = new Gson();
    String temp = gson.toJson(lastLoginInfo);
    sharedPref.edit().putString("LOGIN_USER_INFO", temp).apply();
  }

  /**
   * Removes only the persisted entry; the static user and Mezzo stay set until logout or a new
   * selection.
   */
  public void DeleteCurrentStatus() {
    sharedPref.edit().remove("LOGIN_USER_INFO").apply();
  }


  public static boolean isFilterCompany() {
    return filterCompany;
  }

  public static void setFilterCompany(boolean filterCompany) {
    LoginUserManager.filterCompany = filterCompany;
  }

  /**
   * Warns only when the Login module is enabled and both LOGIN_MODE and LOGIN_MEZZO_MODE are "0"
   * or "00", the values for which mustDoSelecteUser and mustDoSelectMezzo are both false.
   */
  private void checkIfOkConfig() {
    if (licenseResponse.IsModuleEnable("Login", false)) {
      if (licenseResponse.GetCustomData("LOGIN_MODE").equals("00")||licenseResponse.GetCustomData("LOGIN_MODE").equals("0")) {
        if (licenseResponse.GetCustomData("LOGIN_MEZZO_MODE").equals("00")||licenseResponse.GetCustomData("LOGIN_MEZZO_MODE").equals("0")) {
          showMissCorrectToast();
        }
      }
    }
  }

  private void showMissCorrectToast() {
    IesToast.ShowIesToast(ctx, "Modulo Login attivo abilitato ma non configurato correttamente", Toast.LENGTH_LONG).show();
  }

  public static boolean isFilterOpertori() {
    return filterOpertori;
  }

  public static void setFilterOpertori(boolean filterOpertori) {
    LoginUserManager.filterOpertori = filterOpertori;
  }

  @Override
  protected void finalize() throws Throwable {
    // Unbinding waits until the garbage collector runs the finalizer, so the service stays bound
    // at least as long as the manager is reachable.
    iesMessengerManager.doUnbindService();
    super.finalize();
  }

  public static boolean isUserLogged() {
    return currentUser != null;
  }

  public static User getCurrentUser() {
    return currentUser;
  }

  public static boolean isMezzoLogged() {
    return currentMezzo != null;
  }

  public static Mezzo getCurrentMezzo() {
    return currentMezzo;
  }

  /**
   * A manager built later within the timeout still restores the saved login unless
   * DeleteCurrentStatus has also been called.
   */
  public static boolean logout() {
    currentUser = null;
    currentMezzo = null;
    return true;
  }

  public void openLoginFragment() {
    ctx.setSectionTitle(ctx.getString(it.ies.mdbdroid.R.string.SelezionaRisorsa));
    LoginFragment loginFragment = LoginFragment.newInstance(ctx.getIesThemeInfo(), this);
    Utils.showAFragment(ctx, loginFragment, "login");
  }

  /**
   * Loads or initialises users.db under MDB's storage path with the tables in initialClasses; the
   * result arrives asynchronously through onLoadingDone or onLoadingDoneWithError.
   */
  public void loadUserInfo(UserLoginFragmentInterface latestCaller) {
    this.latestCaller = latestCaller;
    // one load of users.db at a time: a second one would close the handle the first one opened
    if (loading) return;
    loading = true;
    userManager.LoadOrInitCustomValues(initialClasses, userManager.getStoragePtah() + "/users.db", "[]", "[]");
  }

  /** Returns false when another load is still running and this one is not started. */
  boolean initUserInfo(UserLoginFragmentInterface latestCaller) {
    // Unlike loadUserInfo this calls InitSQL; latestCaller is replaced even when false is
    // returned, so the caller still receives the running load's callback.
    this.latestCaller = latestCaller;
    if (loading) return false;
    loading = true;
    userManager.InitSQL(initialClasses, true, userManager.getStoragePtah() + "/users.db");
    return true;
  }


  @Override
  public void onProgressUpdate(double progress) {

  }

  @Override
  public void onProgressUpdate(String message) {
    Timber.tag(TAG).d("Update MDB");
  }

  @Override
  public void openFile(File file) {
    Timber.tag(TAG).d("OpenFile MDB");
  }

  @Override
  public void onLoadingDone(String nameDb) {
    Timber.tag(TAG).d("Done MDB");
    // loading is cleared before the caller is notified, so doneLoadingUserSql can start another
    // load right away.
    loading = false;
    if (latestCaller != null) {
      latestCaller.doneLoadingUserSql();

    }
  }

  @Override
  public void onLoadingDoneWithError(Throwable ex, Boolean isInit) {
    Timber.tag(TAG).d(ex.getMessage());
    Timber.tag(TAG).d("Error MDB");
    // Cleared before notifying for the same reason as in onLoadingDone, so a retry from
    // errorLoadingUserSql is not ignored.
    loading = false;
    if (latestCaller != null) {
      latestCaller.errorLoadingUserSql(ex);
    }
  }

  /**
   * Any exception from the count becomes 0, so callers cannot tell an empty table from a failed
   * count.
   */
  public int getUserNumber() {
    try {
      return userManager.getTableRowCount("$$S_Users");
    } catch (Exception ex) {
      return 0;
    }
  }

  public int getMezzoNumber() {
    try {
      return userManager.getTableRowCount("p_anagraficamezzi");
    } catch (Exception ex) {
      return 0;
    }
  }

  public String getOperatoreMode() {
    return licenseResponse.GetCustomData("LOGIN_MODE");
  }

  public String getMezzoMode() {
    return licenseResponse.GetCustomData("LOGIN_MEZZO_MODE");
  }

  /**
   * True only for "", "10", "11" or "20"; any other value, such as "21" or "30", gives false,
   * while mustDoSelecteUser below also accepts "21" and "30".
   */
  public boolean mustDoSelectMezzo() {
    return (!getMezzoMode().equals("0") && !getMezzoMode().equals("00")) && (getMezzoMode().equals("") || getMezzoMode().equals("10") || getMezzoMode().equals("11") || getMezzoMode().equals("20"));
  }

  public boolean mustDoSelecteUser() {
    return (!getOperatoreMode().equals("0") && !getOperatoreMode().equals("00")) && (getOperatoreMode().equals("") || getOperatoreMode().equals("10") || getOperatoreMode().equals("11") || getOperatoreMode().equals("20") || getOperatoreMode().equals("21") || getOperatoreMode().equals("30"));
  }

  /**
   * Opens the list screen for users or Mezzi; for users, mode "30" switches the section title to
   * the login title.
   */
  public void goToSelect(boolean isMezzo) {
    backAction = LOGIN_FRAGMENT;
    if (isMezzo) {
      ctx.setSectionTitle(ctx.getString(it.ies.mdbdroid.R.string.SelezionaMezzo));
    } else {
      if (getOperatoreMode().equals("30")) {
        ctx.setSectionTitle(ctx.getString(it.ies.mdbdroid.R.string.title_activity_login));
      } else {
        ctx.setSectionTitle(ctx.getString(it.ies.mdbdroid.R.string.SelezionaRisorsa));
      }
    }

    SelectUserFragment loginFragment = SelectUserFragment.newInstance(ctx.getIesThemeInfo(), this, isMezzo);
    Utils.showAFragment(ctx, loginFragment, "login");
  }

  /**
   * A user must be chosen first because Mezzo filtering and the company check in mezzoSelected use
   * currentUser.operatore.
   */
  public void goToSelectMezzo() {
    if (currentUser == null) {
      IesToast.ShowIesToast(ctx,"E' necessario selezionare operatore prima",Toast.LENGTH_LONG).show();
    }else {
      goToSelect(true);
    }
  }

  public void goToIdent(boolean isMezzo) {
    backAction = LOGIN_FRAGMENT;
    if (isMezzo) {
      ctx.setSectionTitle(ctx.getString(it.ies.mdbdroid.R.string.SelezionaMezzo));
    } else {
      ctx.setSectionTitle(ctx.getString(it.ies.mdbdroid.R.string.SelezionaRisorsa));
    }

    IdentUserFragment loginFragment = IdentUserFragment.newInstance(ctx.getIesThemeInfo(), this, isMezzo);
    Utils.showAFragment(ctx, loginFragment, "login");
  }

  public void backPressed() {
    if (backAction != null) {
      if (backAction.equals(LOGIN_FRAGMENT)) {
        openLoginFragment();
      }
    }
  }

  /**
   * Returns 0 when the access-code table is absent or no code matches; if several rows match, the
   * loop leaves the UserID of the last one.
   */
  public int getOperatore_FromCodice(String codice) {
    if (!userManager.verificaTabelle(Collections.singletonList("$$S_UsersAccessCodes"))) {
      IesToast.ShowIesToast(ctx, "Database non completo - sincronizza", Toast.LENGTH_LONG).show();
      return 0;
    }
    int ret = 0;
    String query = "SELECT UserID FROM \"$$S_UsersAccessCodes\" inner join \"$$S_Users\" on \"$$S_Users\".ID = UserID where \"$$S_UsersAccessCodes\".Codice=" + Common.GetNULL_str_SQL(codice);
    Cursor c1 = userManager.getQueryCursor(query);
    if (c1.moveToFirst()) {
      do {
        ret = c1.getInt(0);
      } while (c1.moveToNext());
    }
    return ret;
  }

  /**
   * Returns only rows with Enabled == 1 ordered by LastName; a non-empty filter matches FirstName
   * or LastName through the LIKE pattern built by Common.GetNULL_str_SQL_Like.
   */
  public List<User> getUserList(String filter) {
    List<User> ret = new ArrayList<>();
    String basicQuery = "Select ID, Name, Password, Enabled, FirstName, LastName, EMAIL, Coalesce(ID_LDAP_Source,0) as ID_LDAP_Source from \"$$S_Users\" ";
    if (!filter.equals("")) {
      basicQuery += String.format("WHERE FirstName LIKE %1$s OR LastName LIKE %1$s", Common.GetNULL_str_SQL_Like(filter));
      basicQuery += " order by LastName";
    } else {
      basicQuery += "order by LastName";
    }
    Cursor c1 = userManager.getQueryCursor(basicQuery);
    if (c1.moveToFirst()) {
      do {
        User tempUser = new User(c1);
        if (tempUser.Enabled == 1) {
          ret.add(tempUser);
        }
      } while (c1.moveToNext());
    }
    c1.close();
    // With operator filtering on, a missing table gives an empty list instead of the unfiltered
    // users, so nobody can be chosen until the tables are synced.
    if (filterOpertori) {
      List<Operatori> listaOperatori = new ArrayList<>();
      boolean operTableWithTipo = true;
      if (!userManager.verificaTabelle(Collections.singletonList("operatori"))) {
        return new ArrayList<>();
      }

      // With operatori_enti and enti present, the company is the linked enti row whose
      // id_enti_tipologia is 3; without them the operatori.id_societa column is used, and if that
      // column is missing too the list is empty.
      if (!userManager.verificaTabelle(Arrays.asList("operatori_enti", "enti"))) {
        operTableWithTipo = false;
        if (!userManager.verificaCampi("operatori", "id_societa")) {
          return new ArrayList<>();
        }
      }
      String queryOperatori;
      if (operTableWithTipo) {
        queryOperatori = "Select operatori.id,operatori.id_user,operatori.nome,operatori.cognome,enti.id as id_societa, operatori.attivo from \"operatori\" inner join operatori_enti on operatori_enti.id_operatore = operatori.id inner join enti on enti.id = operatori_enti.id_ente and enti.id_enti_tipologia=3 ";
      } else {
        queryOperatori = "Select operatori.id,operatori.id_user,operatori.nome,operatori.cognome,operatori.id_societa, operatori.attivo from \"operatori\" ";
      }
      Cursor c = userManager.getQueryCursor(queryOperatori);
      if (c != null && !c.isClosed()) {
        if (c.moveToFirst()) {
          do {
            Operatori o = new Operatori(c);
            // Inactive operators are dropped here, so their users do not appear in the filtered
            // list.
            if (o.Attivo) {

              // The company name comes from the first Mezzo row carrying that id_societa and is
              // empty when no Mezzo references it.
              Cursor c2 = userManager.getQueryCursor(String.format("SELECT societa, id_societa  from \"p_anagraficamezzi\" WHERE id_societa = %s LIMIT 1", o.Societa));
              if (c2 != null && !c2.isClosed()) {
                if (c2.moveToFirst()) {
                  o.SocietaName = c2.getString(0);
                } else {
                  o.SocietaName = "";
                }
                c2.close();
              } else {
                return new ArrayList<>();
              }

              listaOperatori.add(o);
            }
          } while (c.moveToNext());
        }
      } else {
        return new ArrayList<>();
      }

      // Users are modified in place: a non-empty operator Nome or Cognome replaces the user's
      // names, and a user matched by two operator rows is added twice as the same object, whose
      // operatore is the last one matched.
      List<User> ret_operatori = new ArrayList<>();
      for (User user : ret) {
        for (Operatori operatore : listaOperatori) {
          if (operatore.UserId.equals(user.ID)) {

            if (operatore.Nome != null && !operatore.Nome.equals("")) {
              user.FirstName = operatore.Nome;
            }
            if (operatore.Cognome != null && !operatore.Cognome.equals("")) {
              user.LastName = operatore.Cognome;
            }
            user.operatore = operatore;
            ret_operatori.add(user);
          }
        }
      }
      return ret_operatori;
    }
    return ret;
  }

  /**
   * Keeps Mezzi whose datainizio/datafine range includes today: substr takes characters 1-4, 6-7
   * and 9-10, so a yyyy-MM-dd value becomes the integer yyyyMMdd, and it is compared with
   * Common.TimeStampWithoutTime_Stringa() cast to integer; a null bound leaves that side open.
   */
  public List<Mezzo> getMezziList(String filter, boolean filterSocietyIfExists) {
    List<Mezzo> ret = new ArrayList<>();
    String basicQuery = "Select p_anagraficamezzi.id, p_anagraficamezzi.Descrizione, p_anagraficamezzi.Targa, p_anagraficamezzi.tag1, p_anagraficamezzi.tag1_hex, p_anagraficamezzi.societa, p_anagraficamezzi.id_societa, p_anagraficamezzi.categoria, p_categoriemezzi.nome as DescCategoria from p_anagraficamezzi left join p_categoriemezzi on p_categoriemezzi.id = p_anagraficamezzi.categoria ";
    basicQuery += " WHERE";
    basicQuery += " ( ";
    basicQuery += String.format(" ( datainizio is null or cast((substr(datainizio,1,4) || substr(datainizio,6,2) || substr(datainizio,9,2)) as integer) <= cast(%1$s as integer) ) ", Common.GetNULL_str_SQL(Common.TimeStampWithoutTime_Stringa()));
    basicQuery += " AND ";
    basicQuery += String.format(" ( datafine is null or cast((substr(datafine,1,4) || substr(datafine,6,2) || substr(datafine,9,2)) as integer) >= cast(%1$s as integer) ) ", Common.GetNULL_str_SQL(Common.TimeStampWithoutTime_Stringa()));
    basicQuery += " ) ";
    // The filter matches description, plate or category name.
    if (!filter.equals("")) {
      basicQuery += String.format("AND ( Descrizione LIKE %1$s OR Targa LIKE %1$s or p_categoriemezzi.nome LIKE %1$s ) ", Common.GetNULL_str_SQL_Like(filter));
    }
    basicQuery += "order by Descrizione";
    Cursor c1 = userManager.getQueryCursor(basicQuery);
    if (c1.moveToFirst()) {
      do {
        ret.add(new Mezzo(c1));
      } while (c1.moveToNext());
    }
    c1.close();
    // Company filtering applies only when a user with an operatore is logged; in every other case
    // the full list is returned.
    if (filterSocietyIfExists) {
      User u = getCurrentUser();
      if (u != null && u.operatore != null) {
        List<Mezzo> ret_filtered = new ArrayList<>();
        for (Mezzo m : ret) {
          if (m.id_societa.equals(u.operatore.Societa)) {
            ret_filtered.add(m);
          }
        }
        return ret_filtered;
      }
    } else {
      return ret;
    }
    return ret;

  }

  public void userSelected(User user, boolean Savedlog) {
    // A user without an operatore gets one looked up by id_user using the same two schema variants
    // as getUserList; if the tables are missing, the labelled break skips the lookup and the user
    // is selected without an operatore.
    operatorLookup:
    if (user.operatore == null && user.ID != null) {
      boolean operTableWithTipo = true;
      if (!userManager.verificaTabelle(Collections.singletonList("operatori"))) {
        break operatorLookup;
      }
      if (!userManager.verificaTabelle(Arrays.asList("operatori_enti", "enti"))) {
        operTableWithTipo = false;
        if (!userManager.verificaCampi("operatori", "id_societa")) {
          break operatorLookup;
        }
      }

      String queryOperatori;
      if (operTableWithTipo) {
        queryOperatori = "Select operatori.id,operatori.id_user,operatori.nome,operatori.cognome,enti.id as id_societa from \"operatori\" inner join operatori_enti on operatori_enti.id_operatore = operatori.id inner join enti on enti.id = operatori_enti.id_ente and enti.id_enti_tipologia=3 ";
      } else {
        queryOperatori = "Select operatori.id,operatori.id_user,operatori.nome,operatori.cognome,operatori.id_societa from \"operatori\" ";
      }
      queryOperatori += " where operatori.id_user= " + user.ID;
      Cursor c = userManager.getQueryCursor(queryOperatori);
      // Only the first matching row is used, and a user with no operator row keeps operatore null.
      if (c.moveToFirst()) {
        user.operatore = new Operatori();
        user.operatore.Cognome = c.getString(3);
        user.operatore.Nome = c.getString(2);
        user.operatore.ID = c.getInt(0);
        user.operatore.Societa = c.getString(4);
      }
    }
    String selectedUser;
    // The toast shows "FirstName LastName" when both are non-null, otherwise the login Name.
    if (user.FirstName != null && user.LastName != null) {
      selectedUser = String.format("%s %s", user.FirstName, user.LastName);
    } else {
      selectedUser = user.Name;
    }
    String infoFinal = String.format("Utente selezionato %s%s", System.getProperty("line.separator"), selectedUser);
    IesToast.ShowIesToast(ctx, infoFinal, Toast.LENGTH_LONG).show();
    currentUser = user;
    ctx.setCurrentUser(user);
    if (Savedlog)
      saveCurrentStatus();
  }

  /**
   * Shared final step for direct selection and for a selection confirmed in the company-mismatch
   * dialog.
   */
  private void Conferma_Mezzo(Mezzo mezzo, boolean Savedlog) {
    currentMezzo = mezzo;
    ctx.setCurrentMezzo(mezzo);

    if (Savedlog)
      saveCurrentStatus();
  }

  public void mezzoSelected(Mezzo mezzo, boolean Savedlog) {
    // Confirms at once when no user is logged, the user has no operatore, or the Mezzo's
    // id_societa equals the operator's Societa; otherwise asks first, and "No" leaves the current
    // Mezzo unchanged.
    if (currentUser == null || currentUser.operatore == null || mezzo.id_societa.equals(currentUser.operatore.Societa)) {
      Conferma_Mezzo(mezzo, Savedlog);
    } else {
      AlertDialog al = new AlertDialog.Builder(ctx, ctx.getIesThemeInfo().getDialogTheme())
        .setTitle(String.format("Mezzo %s", mezzo.getTarga()))
        .setMessage("Attenzione, mezzo identificato assegnato ad altra società, vuoi procedere comunque?")
        .setCancelable(true)
        .setPositiveButton("Sì",
          (dialog, which) -> Conferma_Mezzo(mezzo, Savedlog))
        .setNegativeButton("No", null)
        .create();
      al.show();
      ctx.getIesThemeInfo().getDialogDivider(al, ctx);
    }

  }

  /**
   * Unlike userSelected there is no operator lookup and no toast, and it calls ctx.setUser instead
   * of ctx.setCurrentUser; loadPrevUser uses it to restore silently.
   */
  public void setUser(User currentUser, boolean Savedlog) {
    LoginUserManager.currentUser = currentUser;
    ctx.setUser(currentUser);
    if (Savedlog)
      saveCurrentStatus();
  }

  public void setMezzo(Mezzo mezzo, boolean Savedlog) {
    LoginUserManager.currentMezzo = mezzo;
    ctx.setMezzo(mezzo);
    if (Savedlog)
      saveCurrentStatus();

  }

  /**
   * Accepts the typed text when it equals the stored Password either directly or as its salted
   * SHA1 compared case-insensitively; on success Password is set to the typed text before
   * userSelected saves the login.
   */
  public void askPassword(User user) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
      ctx, ctx.getIesThemeInfo().getDialogTheme());

    View dialogLayout = ctx.getLayoutInflater().inflate(it.ies.mdbdroid.R.layout.password_layout, null);
    alertDialog.setTitle("Inserisci password operatore");
    alertDialog.setView(dialogLayout);
    EditText input = dialogLayout.findViewById(it.ies.mdbdroid.R.id.textPassowrd);

    alertDialog.setPositiveButton("Conferma", (dialog, which) -> {
      String pt = input.getText().toString();
      String pt2 = Utils.SHA1_Salted(pt, ctx.getString(R.string.hash_salt));
      if (pt.equals(user.Password) || pt2.equalsIgnoreCase(user.Password)) {
        user.Password = pt;
        userSelected(user, true);
      } else {
        IesToast.ShowIesToast(ctx, "Codice operatore e/o password errati", Toast.LENGTH_LONG).show();
      }
    });
    AlertDialog dd = alertDialog.show();
    ctx.getIesThemeInfo().getDialogDivider(dd, ctx);
    // getButton is called after show() because the dialog's buttons exist only once it has been
    // shown; the button stays disabled until text is typed.
    dd.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    input.setOnFocusChangeListener((view, b) -> {

      // Posted to the field's queue so the keyboard request runs after the current focus change
      // has been handled.
      input.post(() -> {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
      });

    });
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        dd.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!(s.toString().length() == 0));
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }
    });

    // Focus is requested after the listener is attached so that gaining focus triggers the
    // keyboard request.
    input.requestFocus();
  }

  /**
   * The typed text must equal tag1 or tag1_hex exactly; success goes through mezzoSelected, so a
   * company mismatch still asks for confirmation.
   */
  public void askMezzoPassword(Mezzo mezzo) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
      ctx, ctx.getIesThemeInfo().getDialogTheme());

    View dialogLayout = ctx.getLayoutInflater().inflate(it.ies.mdbdroid.R.layout.password_layout, null);
    alertDialog.setTitle("Inserisci password mezzo");
    alertDialog.setView(dialogLayout);
    EditText input = dialogLayout.findViewById(it.ies.mdbdroid.R.id.textPassowrd);

    alertDialog.setPositiveButton("Conferma", (dialog, which) -> {
      String pt = input.getText().toString();
      if (pt.equals(mezzo.tag1) || pt.equals(mezzo.tag1_hex)) {
        mezzoSelected(mezzo, true);
      } else {
        IesToast.ShowIesToast(ctx, "Codice mezzo e/o password errati", Toast.LENGTH_LONG).show();
      }
    });
    AlertDialog dd = alertDialog.show();
    ctx.getIesThemeInfo().getDialogDivider(dd, ctx);
    dd.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    input.setOnFocusChangeListener((view, b) -> input.post(() -> {
      InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
      }
    }));
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        dd.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!(s.toString().length() == 0));
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }
    });

    input.requestFocus();
  }

  // Doubles single quotes so the value can be placed inside an SQL string literal
  private static String escapeSqlLiteral(String value) {
    // Null stays null; for example a'b becomes a''b.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Matches the Name with a Password equal to either the plain password or its salted SHA1; the
   * first enabled row is selected, and if rows match but none is enabled the method returns
   * without any toast.
   */
  public void loginUser(String username, String password) {
    String password_eq = Utils.SHA1_Salted(password, ctx.getString(R.string.hash_salt));
    String basicQuery = "Select ID, Name, Password, Enabled, FirstName, LastName, EMAIL, Coalesce(ID_LDAP_Source,0) as ID_LDAP_Source from \"$$S_Users\"";
    String extra = String.format(" WHERE Name = %s AND (Password = %s or Password = %s)", String.format("'%s'", escapeSqlLiteral(username)), String.format("'%s'", escapeSqlLiteral(password)), String.format("'%s'", escapeSqlLiteral(password_eq)));
    String fl = basicQuery + extra;
    Cursor c1 = userManager.getQueryCursor(fl);
    if (c1.moveToFirst()) {
      do {
        User tempUser = new User(c1);
        if (tempUser.Enabled == 1) {
          userSelected(tempUser, true);
          break;
        }
      } while (c1.moveToNext());
      return;
    }
    IesToast.ShowIesToast(ctx, "Nome utente o password errati", Toast.LENGTH_LONG).show();
  }

  public boolean isObjectInteger(Object obj) {
    return obj instanceof Integer;

  }

  /**
   * Selects the first enabled user with that ID; LDAP users (ID_LDAP_Source > 0, null read as 0)
   * and calls with checkpassword false skip the password dialog, and an ID that exists only as
   * disabled rows gives no toast.
   */
  public void selectUserById(String code, boolean checkpassword) {
    String basicQuery = "Select ID, Name, Password, Enabled, FirstName, LastName, EMAIL, Coalesce(ID_LDAP_Source,0) as ID_LDAP_Source from \"$$S_Users\"";
    String extra = String.format(" WHERE ID = %s", isObjectInteger(code)?code:Common.GetNULL_str_SQL(code));
    String fl = basicQuery + extra;
    Cursor c1 = userManager.getQueryCursor(fl);
    if (c1.moveToFirst()) {
      do {
        User tempUser = new User(c1);
        if (tempUser.Enabled == 1) {
          if (!(tempUser.ID_LDAP_Source > 0) && checkpassword) {
            askPassword(tempUser);
          } else {
            userSelected(tempUser, true);
          }
          return;
        }
      } while (c1.moveToNext());
      return;
    }
    IesToast.ShowIesToast(ctx, String.format("Codice operatore ( %s ) errato", code), Toast.LENGTH_LONG).show();
  }

  /**
   * Matches the code against tag1 or tag1_hex and uses only the first row; unlike getMezziList
   * there is no date-range check and DescCategoria is null.
   */
  public void selectMezzoById(String code, boolean checkpassword) {
    String basicQuery = "Select id, Descrizione, Targa, tag1, tag1_hex, societa, id_societa, categoria, null as DescCategoria, p_anagraficamezzi.datafine from \"p_anagraficamezzi\" ";
    String extra = String.format(" WHERE tag1 = %1$s or tag1_hex = %1$s", isObjectInteger(code)?code:Common.GetNULL_str_SQL(code));
    String fl = basicQuery + extra;
    Cursor c1 = userManager.getQueryCursor(fl);
    if (c1.moveToFirst()) {
      Mezzo mezzo = new Mezzo(c1);
      if (checkpassword) {
        askMezzoPassword(mezzo);
      } else {
        mezzoSelected(mezzo, true);
      }
      return;
    }
    IesToast.ShowIesToast(ctx, String.format("Codice mezzo ( %s ) errato", code), Toast.LENGTH_LONG).show();

  }

  @Override
  public void onNewMessageReceived(int what, Bundle msg) {
    Timber.tag(TAG).d("NEW_MESSAGE_RECIVED%s", what);
    // 44: code read (barcode), 46: UHF tag read
     switch (what) {
      case 44:
        String barcode = msg.getString("value");
        processCode(barcode);
        break;
      case 46:
        String epc = msg.getString("epc");
        double power = msg.getDouble("power");
        Timber.tag(TAG).d("UHF READED "+epc+" power "+power);
        processCode(epc);
        break;

    }
  }

  /**
   * Every received code is looked up as a user ID; a password is asked unless LOGIN_MODE is "20".
   */
  private void processCode(String barcode) {
    selectUserById(barcode, !getOperatoreMode().equals("20"));
  }

  @Override
  public void onServiceDisconnected() {
    // Checks every 500 ms and, while still disconnected, rebinds and schedules another check; it
    // stops once isConnected returns true.
    new Handler().postDelayed(() -> {
      Timber.tag(TAG).i("TRY RECONNECT TO SERVICES");
      if (!iesMessengerManager.isConnected()) {
        iesMessengerManager.doBindService();
        onServiceDisconnected();
      }
    }, 500);
  }

  @Override
  public void onServiceConnected() {
  }

  public void askBarcode() {
    // Sends only a message code with a null payload; nothing comes back from this call.
    iesMessengerManager.SendMessage(3,null);
  }

  public void askCamBarcode() {
    iesMessengerManager.SendMessage(4,null);
  }

  public void askUHFCode() {
    iesMessengerManager.SendMessage(6,null);
  }

  /**
   * The remaining listener callbacks are required by the interfaces and have no effect here.
   */
  @Override
  public void onLDAPCheck(Boolean isInit, String msg) {

  }

  @Override
  public void onProgressPercentUpdate(double progress) {

  }

  @Override
  public void onSentWithMDBEndUserException(List<it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload> list, String tableName) {

  }
}
