/*
 * Blocking clear, insert and lookup on fastContact. An insert of a nickname that is already stored
 * is skipped and returns -1.
 */
package com.dorrevo.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FastContactDao {
    @Query("DELETE FROM fastContact")
    fun clearSync()

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIgnoreSync(item: FastContact): Long

    /**
     * Returns 0 or 1, since nickname is unique.
     */
    @Query("SELECT COUNT(*) FROM fastContact WHERE nickname = :nickname")
    fun countByNicknameSync(nickname: String): Int
}
