/*
 * Carries an SMB backup target's url, user name and password under matching JSON property names;
 * toString prints the password masked.
 */
package kd.bos.olap.backup

import com.fasterxml.jackson.annotation.JsonProperty

class SMBBackupFile : BackupFile() {

    @JsonProperty("url")
    var url: String? = null

    @JsonProperty("userName")
    var userName: String? = null

    @JsonProperty("password")
    var password: String? = null

    override fun toString(): String {
        return "url:$url, userName:$userName, password: ***"
    }
}
