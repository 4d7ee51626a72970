/*
 * Room table of send contacts, each with a unique nickname and an optional tag.
 */
package com.dorrevo.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * With a null id on insert, autoGenerate lets SQLite assign the row's id, and the tag column
 * accepts null.
 */
@Entity(tableName = "sendContact", indices = [Index(value = ["nickname"], unique = true)])
data class SendContact(
    @PrimaryKey(autoGenerate = true)
    val id: Long? = null,

    @ColumnInfo(name = "nickname")
    val nickname: String,

    @ColumnInfo(name = "tag")
    val tag: String? = null
)
