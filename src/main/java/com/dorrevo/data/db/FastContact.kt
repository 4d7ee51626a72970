/*
 * Stores one contact nickname with an optional tag; the unique index allows each nickname at most
 * once.
 */
package com.dorrevo.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "fastContact", indices = [Index(value = ["nickname"], unique = true)])
data class FastContact(
    @PrimaryKey(autoGenerate = true)
    val id: Long? = null,

    @ColumnInfo(name = "nickname")
    val nickname: String,

    @ColumnInfo(name = "tag")
    val tag: String? = null
)
