package de.renvino.webweaver.api.model;

import de.renvino.webweaver.orm.AbstractModelObject;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;

import java.util.ArrayList;

/**
 * One stored entry per current user, login and courselet id; the user field is filled from the
 * current login when the object is constructed.
 */
public class CourseletSuspendData extends AbstractModelObject {
    private String user;
    private String login;
    private String courseletId;
    private Boolean existing;
    private String suspendData;
    private Integer transferState;
    private Long created;    

    public CourseletSuspendData() {
        super();

        init();
    }
    
    public static CourseletSuspendData findByCourseletLoginAndId(String login, String courseletId) {
        // Matches on the current user as well as the given login and courselet id; both arguments
        // pass through escape before going into quoted literals.
        ArrayList<AbstractModelObject> suspendDataList = DataSource.readList(CourseletSuspendData.class.getSimpleName(), "user = '" + LoginStore.getCurrentLoginEscaped() + "' AND login = '" + escape(login) + "' AND courseletId = '" + escape(courseletId) + "'");
        CourseletSuspendData suspendData = null;

        if (suspendDataList.size() == 0) {
            // Nothing is stored here: the new object is only returned, and the caller decides
            // whether to save it.
            suspendData = new CourseletSuspendData();
            
            suspendData.setCourseletId(courseletId);
            suspendData.setLogin(login);
            // Seconds, not milliseconds: a clock value of 1700000000123 ms is stored as
            // 1700000000.
            suspendData.setCreated(System.currentTimeMillis() / 1000);
        } else {
            // Make sure there is only one suspend data object per model.
            while (suspendDataList.size() > 1) {
                // Removes entries from the front, so the one kept is the last in the order
                // readList returned.
                DataSource.delete(suspendDataList.get(0));
                suspendDataList.remove(0);
            }
            
            suspendData = (CourseletSuspendData) suspendDataList.get(0);
        }
        
        return suspendData;
    }

    /**
     * Doubles single quotes so the value can be used inside a quoted SQL literal.
     */
    private static String escape(String value) {
        // Null stays null, so for example it's becomes it''s and null is returned unchanged.
        return (value == null) ? null : value.replace("'", "''");
    }

    private void init() {
        // Set login of current user.
        user = LoginStore.getCurrentLoginString();
    }

    /**
     * @return The user.
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user The user to set.
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * @return The login.
     */
    public String getLogin() {
        return login;
    }

    /**
     * @param login The login to set.
     */
    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * @return The courseletId.
     */
    public String getCourseletId() {
        return courseletId;
    }

    /**
     * @param courseletId The courseletId to set.
     */
    public void setCourseletId(String courseletId) {
        this.courseletId = courseletId;
    }
    
    /**
     * @return The existing.
     */
    public Boolean getExisting() {
        return existing;
    }

    /**
     * @param existing The existing to set.
     */
    public void setExisting(Boolean existing) {
        this.existing = existing;
    }    

    /**
     * @return The suspendData.
     */
    public String getSuspendData() {
        return suspendData;
    }

    /**
     * @param suspendData The suspendData to set.
     */
    public void setSuspendData(String suspendData) {
        this.suspendData = suspendData;
    }
    
    /**
     * @return The transferState.
     */
    public Integer getTransferState() {
        return transferState;
    }

    /**
     * @param transferState The transferState to set.
     */
    public void setTransferState(Integer transferState) {
        this.transferState = transferState;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

}
