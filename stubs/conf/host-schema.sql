-- Tables of the host application that the stand-ins keep: the users of the main database.
CREATE TABLE IF NOT EXISTS SAS_UserDetails (
    USER_ID BIGINT PRIMARY KEY,
    LOGIN_NAME VARCHAR(255) NOT NULL
);
