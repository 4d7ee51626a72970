/*
 * Reads and writes dict rows by key. The suspend forms are for coroutines; the Sync forms block
 * the calling thread, which Room rejects on the main thread by default.
 */
package com.dorrevo.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DictDao {

    /**
     * REPLACE conflicts only on the id primary key, so a Dict with a null id always gets a new
     * row, even when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(dict: Dict)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSync(dict: Dict)

    @Update
    suspend fun update(dict: Dict)

    @Delete
    suspend fun delete(dict: Dict)

    @Query("SELECT * FROM ${Dict.TABLE_NAME} ORDER BY id ASC")
    fun getAll(): Flow<List<Dict>>

    /**
     * Returns null when no row has the key; the value column is non-null, so null always means the
     * key is absent.
     */
    @Query("SELECT ${Dict.COL_VALUE} FROM ${Dict.TABLE_NAME} WHERE ${Dict.COL_KEY} = :key LIMIT 1")
    suspend fun getValueByKey(key: String): String?

    @Query("SELECT ${Dict.COL_VALUE} FROM ${Dict.TABLE_NAME} WHERE ${Dict.COL_KEY} = :key LIMIT 1")
    fun getValueByKeySync(key: String): String?

    @Query("UPDATE ${Dict.TABLE_NAME} SET ${Dict.COL_VALUE} = :newValue WHERE ${Dict.COL_KEY} = :key")
    suspend fun updateValueByKey(key: String, newValue: String): Int

    @Query("UPDATE ${Dict.TABLE_NAME} SET ${Dict.COL_VALUE} = :newValue WHERE ${Dict.COL_KEY} = :key")
    fun updateValueByKeySync(key: String, newValue: String)

    @Query("SELECT COUNT(*) FROM ${Dict.TABLE_NAME} WHERE ${Dict.COL_KEY} = :key")
    fun countByKeySync(key: String): Int

    @Query("DELETE FROM ${Dict.TABLE_NAME} WHERE ${Dict.COL_KEY} = :key")
    suspend fun deleteByKey(key: String): Int

    /**
     * The transaction holds the read and the write together, so an existing row keeps its id and
     * only its value changes.
     */
    @Transaction
    suspend fun insertOrUpdate(dict: Dict) {
        val existingValue = getValueByKey(dict.key)
        if (existingValue == null) {
            insert(dict)
        } else {
            updateValueByKey(dict.key, dict.value)
        }
    }
}
