// Stand-in for the framework's uploaded-file access: the file slots of a multipart form and their parts.
package cn.cerc.mis.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

public class MultipartFiles {
    public enum MultipartFileEnum {
        file1, file2, file3, file4, file5;
    }

    /** The uploaded files (parts with a file name) of a multipart request; empty when it is not one. */
    public static List<Part> get(HttpServletRequest request) throws IOException, ServletException {
        List<Part> list = new ArrayList<>();
        String type = request.getContentType();
        if (type == null || !type.toLowerCase().startsWith("multipart/"))
            return list;
        for (Part part : request.getParts())
            if (part.getSubmittedFileName() != null && !part.getSubmittedFileName().isEmpty() && part.getSize() > 0)
                list.add(part);
        return list;
    }
}
