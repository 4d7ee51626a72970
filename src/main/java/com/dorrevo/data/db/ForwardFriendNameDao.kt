/*
 * Blocking clear, insert and lookup on forwardFriendName. Inserting a nickname that is already
 * stored is ignored and returns -1.
 */
package com.dorrevo.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ForwardFriendNameDao {
    @Query("DELETE FROM forwardFriendName")
    fun clearSync()

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIgnoreSync(item: ForwardFriendName): Long

    /**
     * Returns 0 or 1, since nickname is unique.
     */
    @Query("SELECT COUNT(*) FROM forwardFriendName WHERE nickname = :nickname")
    fun countByNicknameSync(nickname: String): Int
}
