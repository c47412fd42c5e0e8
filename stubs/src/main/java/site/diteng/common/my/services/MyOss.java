// Stand-in for the platform's file storage: files of the company kept in s_oss_file, linked to a document or part by keys.
package site.diteng.common.my.services;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.ui.core.UrlRecord;

public class MyOss {
    public static final String TABLE = "s_oss_file";
    private static final String FIELDS = "file_id_,corp_no_,form_id_,key1_,key2_,name_,size_,create_user_,create_time_";
    private final IHandle handle;

    public MyOss(IHandle handle) {
        this.handle = handle;
    }

    /** The files linked to key1 (a document number or part code): file_id_, key2_, name_, size_ ... */
    public DataSet getFileLinkList(String key1) {
        return getFileLinkList(null, key1, null, null, false);
    }

    /** As getFileLinkList(key1), with the download address in url_ when withUrl. */
    public DataSet getFileLinkList(String key1, boolean withUrl) {
        return getFileLinkList(null, key1, null, null, withUrl);
    }

    /** The files of key1 in a company (null: the handle's), narrowed by form and key2 when they are given. */
    public DataSet getFileLinkList(String corpNo, String key1, String formId, String key2, boolean withUrl) {
        StringBuilder sql = new StringBuilder("select " + FIELDS + " from " + TABLE + " where corp_no_=? and key1_=?");
        List<Object> params = new ArrayList<>();
        params.add(corpNo == null ? handle.getCorpNo() : corpNo);
        params.add(key1 == null ? "" : key1);
        if (formId != null) {
            sql.append(" and form_id_=?");
            params.add(formId);
        }
        if (key2 != null) {
            sql.append(" and key2_=?");
            params.add(key2);
        }
        sql.append(" order by create_time_,file_id_");
        DataSet dataSet = new DataSet();
        MysqlDatabase.query(sql.toString(), params, row -> {
            dataSet.append();
            dataSet.current().copyValues(row);
            if (withUrl)
                dataSet.setValue("url_", getDownloadUrl(row.getString("file_id_")));
        }, DataRow::new);
        dataSet.first();
        return dataSet.setOk();
    }

    /** The address (relative to /forms/) that downloads the file. */
    public static String getDownloadUrl(String fileId) {
        return new UrlRecord("FrmOssFile.download", null).putParam("fileId", fileId).getUrl();
    }

    /** The download address of a stored file of the company; empty when there is no such file. */
    public Optional<String> getUrl(String fileId, String style) {
        Optional<DataRow> file = getFile(fileId);
        return file.map(row -> getDownloadUrl(row.getString("file_id_")));
    }

    /** The file's row: name_, size_, key1_, key2_ ... */
    public Optional<DataRow> getFile(String fileId) {
        List<DataRow> rows = new ArrayList<>();
        MysqlDatabase.query("select " + FIELDS + " from " + TABLE + " where corp_no_=? and file_id_=?",
                List.of(handle.getCorpNo(), fileId == null ? "" : fileId), rows::add, DataRow::new);
        return rows.stream().findFirst();
    }

    /** The bytes of a stored file of the company; empty when there is no such file. */
    public Optional<byte[]> getContent(String fileId) {
        return MysqlDatabase.run(conn -> {
            try (PreparedStatement ps = conn
                    .prepareStatement("select content_ from " + TABLE + " where corp_no_=? and file_id_=?")) {
                ps.setString(1, handle.getCorpNo());
                ps.setString(2, fileId == null ? "" : fileId);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.ofNullable(rs.getBytes(1)) : Optional.<byte[]>empty();
                }
            }
        });
    }

    /** Stores a file linked to key1/key2 for the form; returns its id. */
    public String upload(String formId, String key1, String key2, String name, byte[] content) {
        String fileId = UUID.randomUUID().toString().replace("-", "");
        MysqlDatabase.execute("insert into " + TABLE
                + " (file_id_,corp_no_,form_id_,key1_,key2_,name_,size_,content_,create_user_,create_time_)"
                + " values (?,?,?,?,?,?,?,?,?,?)",
                List.of(fileId, handle.getCorpNo(), formId == null ? "" : formId, key1 == null ? "" : key1,
                        key2 == null ? "" : key2, name == null ? "" : name, content.length, content,
                        handle.getUserCode(), new Datetime()));
        return fileId;
    }

    /** Removes a file of the company; false when there was none. */
    public boolean delete(String fileId) {
        return MysqlDatabase.execute("delete from " + TABLE + " where corp_no_=? and file_id_=?",
                List.of(handle.getCorpNo(), fileId == null ? "" : fileId)) > 0;
    }
}
