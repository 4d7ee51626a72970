/*
 * Defines the key/value settings row stored in the dict table, the string keys that code uses to
 * look settings up, and the default rows that AppDatabase's seed pass inserts for any key not yet
 * stored. Every value is text, so numeric settings are stored as digit strings and readers must
 * parse them.
 */
package com.dorrevo.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The key column has no unique index; one row per key holds only because the seed pass and
 * insertOrUpdate read the key before they insert.
 */
@Entity(tableName = Dict.TABLE_NAME)
data class Dict(
    @PrimaryKey(autoGenerate = true)
    val id: Int? = null,

    @ColumnInfo(name = Dict.COL_KEY)
    val key: String,

    @ColumnInfo(name = Dict.COL_VALUE)
    val value: String
) {
    /**
     * These column names feed both the entity and DictDao's query strings. Changing one alters the
     * table schema, which Room accepts only together with a version change.
     */
    companion object {
        const val TABLE_NAME = "dict"
        const val COL_KEY = "key"
        const val COL_VALUE = "value"

        /**
         * Each constant is the exact stored key. Changing a string leaves the old row unread, and
         * the next seed pass inserts a fresh default under the new key.
         */
        const val SN = "sn"

        const val SUPPER_CONTACT_TEXT = "supper_contact_text"
        const val SUPPER_CONTACT_IMAGE = "supper_contact_image"
        const val SUPPER_CONTACT_VIDEO = "supper_contact_video"
        const val SUPPER_CONTACT_DELETE = "supper_contact_delete"

        const val FAST_CONTACT_TEXT = "fast_contact_text"
        const val FAST_CONTACT_IMAGE = "fast_contact_image"
        const val FAST_CONTACT_VIDEO = "fast_contact_video"
        const val FAST_CONTACT_TYPE = "fast_contact_type"

        const val SEND_CONTACT_TEXT = "send_contact_text"
        const val SEND_CONTACT_IMAGE = "send_contact_image"
        const val SEND_CONTACT_VIDEO = "send_contact_video"
        const val SEND_CONTACT_TAG = "send_contact_tag"
        const val SEND_CONTACT_REMARK = "send_contact_remark"
        const val SEND_CONTACT_TYPE = "send_contact_type"

        const val FORWARD_GROUP_MESSAGE_COUNT = "forward_group_message_count"
        const val FORWARD_GROUP_SKIP_MEMBER_COUNT = "forward_group_skip_member_count"
        const val FORWARD_GROUP_TYPE = "forward_group_type"
        const val FORWARD_CONTACT_MESSAGE_COUNT = "forward_contact_message_count"
        const val FORWARD_CONTACT_TYPE = "forward_contact_type"

        const val MOMENT_SKIP = "moment_skip"
        const val MOMENT_TIME = "moment_time"
        const val MOMENT_TYPE = "moment_type"
        const val MOMENT_INTERVAL = "moment_interval"
        const val MOMENT_REPLY = "moment_reply"

        const val COMMON_TAGS = "common_tags"

        const val ALIPAY_USER_ID = "alipay_user_id"
        const val ALIPAY_USER_NICKNAME = "alipay_user_nickname"
        const val ALIPAY_USER_AVATAR = "alipay_user_avatar"

        /**
         * Builds a new list on each call. Because id is left null, SQLite assigns ids, so on a
         * fresh table the rows get ids in list order, which is the order getAll returns. For
         * example, a store missing only MOMENT_REPLY gets that single row with its default and an
         * id above every existing row.
         */
        fun initData(): List<Dict> = listOf(
            Dict(key = SN, value = ""),

            Dict(key = SUPPER_CONTACT_TEXT, value = ""),
            Dict(key = SUPPER_CONTACT_IMAGE, value = ""),
            Dict(key = SUPPER_CONTACT_VIDEO, value = ""),
            Dict(key = SUPPER_CONTACT_DELETE, value = "0"),

            Dict(key = FAST_CONTACT_TEXT, value = ""),
            Dict(key = FAST_CONTACT_IMAGE, value = ""),
            Dict(key = FAST_CONTACT_VIDEO, value = ""),
            Dict(key = FAST_CONTACT_TYPE, value = "1"),

            Dict(key = SEND_CONTACT_TEXT, value = ""),
            Dict(key = SEND_CONTACT_IMAGE, value = ""),
            Dict(key = SEND_CONTACT_VIDEO, value = ""),
            Dict(key = SEND_CONTACT_TAG, value = "全部好友"),
            Dict(key = SEND_CONTACT_REMARK, value = "加昵称"),
            Dict(key = SEND_CONTACT_TYPE, value = "1"),

            Dict(key = FORWARD_GROUP_MESSAGE_COUNT, value = "1"),
            Dict(key = FORWARD_GROUP_SKIP_MEMBER_COUNT, value = "50"),
            Dict(key = FORWARD_GROUP_TYPE, value = "1"),
            Dict(key = FORWARD_CONTACT_MESSAGE_COUNT, value = "1"),
            Dict(key = FORWARD_CONTACT_TYPE, value = "1"),

            Dict(key = MOMENT_SKIP, value = "1"),
            Dict(key = MOMENT_TIME, value = "30"),
            Dict(key = MOMENT_TYPE, value = "1"),
            Dict(key = MOMENT_INTERVAL, value = "1"),
            Dict(key = MOMENT_REPLY, value = "好呀"),

            Dict(key = COMMON_TAGS, value = ""),

            Dict(key = ALIPAY_USER_ID, value = ""),
            Dict(key = ALIPAY_USER_NICKNAME, value = ""),
            Dict(key = ALIPAY_USER_AVATAR, value = "")
        )
    }
}
