/*
 * Marks an empty interface as a Room DAO with no queries.
 */
package com.dorrevo.data.db

import androidx.room.Dao

@Dao
interface ForwardGroupNameDao
