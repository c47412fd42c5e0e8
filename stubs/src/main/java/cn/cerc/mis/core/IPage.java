// Stand-in for the framework's page: writes the form's answer (HTML, JSON, PDF, Excel, redirect) to the response.
package cn.cerc.mis.core;

import java.io.IOException;

import jakarta.servlet.ServletException;

public interface IPage {
    IForm getForm();

    /** Writes the page to getForm().getResponse() and returns null (or returns text for the caller to write). */
    String execute() throws ServletException, IOException;
}
