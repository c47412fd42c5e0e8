// Stand-in for the platform's base of the ERP's forms: a form bean whose handle is the request's session.
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.ISession;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.security.Webform;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.admin.services.cache.UserList;

public abstract class CustomForm extends AbstractForm {
    /** Session properties that hold the request and response, so that helper forms taken as beans reach them. */
    public static final String REQUEST = "request";
    public static final String RESPONSE = "response";

    /** The form's code as its URLs use it (the class's simple name). */
    public String pageCode() {
        return getClass().getSimpleName();
    }

    private String name;

    /** The form's name from its @Webform, else its code. */
    public String pageTitle() {
        Webform webform = getClass().getAnnotation(Webform.class);
        return webform != null ? webform.name() : pageCode();
    }

    /** The form's name: the one set for this request, else its title. */
    public String getName() {
        return name != null ? name : pageTitle();
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Whether the user has the administrator role (userinfo.RoleCode_ admin) of the company. */
    public boolean isSuperUser() {
        return SpringBean.get(UserList.class).get(getUserCode())
                .map(user -> "admin".equalsIgnoreCase(user.getRoleCode_()))
                .orElse(false);
    }

    @Override
    public void setRequest(HttpServletRequest request) {
        super.setRequest(request);
        if (getSession() != null && request != null)
            getSession().setProperty(REQUEST, request);
    }

    @Override
    public void setResponse(HttpServletResponse response) {
        super.setResponse(response);
        if (getSession() != null && response != null)
            getSession().setProperty(RESPONSE, response);
    }

    /** The request given to this form, else the one of the form whose session this form shares. */
    @Override
    public HttpServletRequest getRequest() {
        HttpServletRequest request = super.getRequest();
        if (request == null && getSession() != null && getSession().getProperty(REQUEST) instanceof HttpServletRequest item)
            return item;
        return request;
    }

    @Override
    public HttpServletResponse getResponse() {
        HttpServletResponse response = super.getResponse();
        if (response == null && getSession() != null
                && getSession().getProperty(RESPONSE) instanceof HttpServletResponse item)
            return item;
        return response;
    }

    /** Keeps the request and response already given when the session comes after them. */
    @Override
    public void setSession(ISession session) {
        super.setSession(session);
        if (session != null) {
            if (super.getRequest() != null)
                session.setProperty(REQUEST, super.getRequest());
            if (super.getResponse() != null)
                session.setProperty(RESPONSE, super.getResponse());
        }
    }
}
