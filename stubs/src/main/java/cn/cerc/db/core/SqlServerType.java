// Stand-in for the platform's kinds of SQL server; this build has MariaDB only.
package cn.cerc.db.core;

public enum SqlServerType {
    Mysql, Mssql, Sqlite, Oracle
}
