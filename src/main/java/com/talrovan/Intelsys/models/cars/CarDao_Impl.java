/*
 * Maps Car objects to rows of the SQLite table allCars through Room, and maps rows back into Car
 * objects. The constructor builds four reusable statements over the shared RoomDatabase. The
 * insert-or-replace adapter and the update-by-id adapter bind the same 27 columns in the same
 * order, and two table-wide statements delete every row or null out
 * startOfLastStandingWithPosition. Each write runs in its own transaction on the caller's thread.
 * get runs one blocking query by reg_no, while load, loadAll and loadLocation return RxJava
 * Flowables whose callables re-run their query whenever Room reports a change to allCars.
 */
package com.talrovan.Intelsys.models.cars;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talrovan.Intelsys.models.Converters;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CarDao_Impl implements CarDao {
  // The database every statement and query runs against; it also owns the transactions opened in
  // insert, update, deleteAll and clearStartOfLastStandingForAll.
  private final RoomDatabase __db;

  // Built once in the constructor and used only by insert, which passes it the whole varargs array
  // so every row goes through one prepared statement.
  private final EntityInsertionAdapter<Car> __insertionAdapterOfCar;

  // Used only by update; its statement takes 28 parameters, the 27 column values followed by the
  // id again for the WHERE clause.
  private final EntityDeletionOrUpdateAdapter<Car> __updateAdapterOfCar;

  // A shared statement hands out its compiled statement through acquire and takes it back through
  // release, so each use must release in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Backs clearStartOfLastStandingForAll; its SQL has no parameters, so nothing is bound between
  // acquire and execute.
  private final SharedSQLiteStatement __preparedStmtOfClearStartOfLastStandingForAll;

  // One converter instance serves both bind methods and all three Car readers, so any text written
  // for temperatureSensors must parse back through stringToTemperatureList.
  private final Converters __converters = new Converters();

  // Only creates the statement objects; each one's SQL from createQuery is compiled by Room when
  // that statement is first acquired or used, not here.
  public CarDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCar = new EntityInsertionAdapter<Car>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means a new row that clashes with an existing one on a uniqueness
        // constraint makes SQLite delete the old row and insert the new one, instead of failing
        // the insert.
        return "INSERT OR REPLACE INTO `allCars` (`id`,`reg_no`,`is_removed`,`lat`,`lng`,`speed`,`fuel`,`fuel_time`,`hydraulics_io`,`hydraulics_enabled`,`last_hydraulics`,`ignition`,`last_updated`,`last_updated_any`,`last_ignition`,`car_model`,`car_name`,`driver_name`,`driver_surname`,`is_cheap_op`,`in_advance`,`voltage`,`voltageTime`,`temperatureSensors`,`immobilizerEnabled`,`immobilizerLocked`,`startOfLastStandingWithPosition`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Car value) {
        // id comes from a primitive getter, so it is bound directly with no null branch.
        stmt.bindLong(1, value.getId());
        // Each nullable reference is checked first, so the typed bind calls only ever receive real
        // values and a missing one is stored as SQL NULL.
        if (value.getRegNo() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRegNo());
        }
        final int _tmp;
        // SQLite has no boolean type, so flags are stored as INTEGER 1 or 0; the readers below
        // turn any nonzero value back into true.
        _tmp = value.isRemoved() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getLat() == null) {
          stmt.bindNull(4);
        } else {
          // The value is unboxed to a primitive double for bindDouble; the null check above keeps
          // that unboxing from throwing.
          stmt.bindDouble(4, value.getLat());
        }
        if (value.getLng() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getLng());
        }
        if (value.getSpeed() == null) {
          stmt.bindNull(6);
        } else {
          // Speed goes through bindDouble as well, so it is stored as a double even though the
          // readers take it back as a Float.
          stmt.bindDouble(6, value.getSpeed());
        }
        if (value.getFuel() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindDouble(7, value.getFuel());
        }
        if (value.getFuelTime() == null) {
          stmt.bindNull(8);
        } else {
          // Long values are bound with bindLong, and a null stays NULL so the readers can restore
          // null rather than 0.
          stmt.bindLong(8, value.getFuelTime());
        }
        final int _tmp_1;
        _tmp_1 = value.getHydraulicsIO() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getHasHydraulics() ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        if (value.getLastHydraulics() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getLastHydraulics());
        }
        final int _tmp_3;
        _tmp_3 = value.getIgnition() ? 1 : 0;
        stmt.bindLong(12, _tmp_3);
        if (value.getLastUpdated() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getLastUpdated());
        }
        // lastUpdatedAny is written with no null check; in the readers it is also the only time
        // column read without an isNull test.
        stmt.bindLong(14, value.getLastUpdatedAny());
        if (value.getLastIgnition() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getLastIgnition());
        }
        if (value.getCarModel() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getCarModel());
        }
        if (value.getCarName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getCarName());
        }
        if (value.getDriverName() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getDriverName());
        }
        if (value.getDriverSurname() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getDriverSurname());
        }
        final int _tmp_4;
        _tmp_4 = value.isCheapOp() ? 1 : 0;
        stmt.bindLong(20, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.getInAdvance() ? 1 : 0;
        stmt.bindLong(21, _tmp_5);
        if (value.getVoltage() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindDouble(22, value.getVoltage());
        }
        if (value.getVoltageTime() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, value.getVoltageTime());
        }
        final java.lang.String _tmp_6;
        // The converter chooses the text form of the sensor list; whenever it returns null the
        // column is stored as NULL.
        _tmp_6 = __converters.temperatureListToString(value.getTemperatureSensors());
        if (_tmp_6 == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, _tmp_6);
        }
        final int _tmp_7;
        _tmp_7 = value.getImmobilizerEnabled() ? 1 : 0;
        stmt.bindLong(25, _tmp_7);
        // immobilizerLocked has three states: null becomes NULL, true becomes 1, false becomes 0;
        // the Integer step keeps null apart from false.
        final Integer _tmp_8;
        if (value.getImmobilizerLocked() == null) {
          _tmp_8 = null;
        } else {
          _tmp_8 = value.getImmobilizerLocked() ? 1 : 0;
        }
        if (_tmp_8 == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindLong(26, _tmp_8);
        }
        if (value.getStartOfLastStandingWithPosition() == null) {
          stmt.bindNull(27);
        } else {
          // This is the last column of the list and fills the 27th placeholder of the VALUES
          // clause.
          stmt.bindLong(27, value.getStartOfLastStandingWithPosition());
        }
      }
    };
    this.__updateAdapterOfCar = new EntityDeletionOrUpdateAdapter<Car>(__db) {
      @Override
      public String createQuery() {
        // The row is found by id, and id is also SET to that same value, so an update never moves
        // a row to another id; OR ABORT rolls back just this statement and raises an error on a
        // constraint violation.
        return "UPDATE OR ABORT `allCars` SET `id` = ?,`reg_no` = ?,`is_removed` = ?,`lat` = ?,`lng` = ?,`speed` = ?,`fuel` = ?,`fuel_time` = ?,`hydraulics_io` = ?,`hydraulics_enabled` = ?,`last_hydraulics` = ?,`ignition` = ?,`last_updated` = ?,`last_updated_any` = ?,`last_ignition` = ?,`car_model` = ?,`car_name` = ?,`driver_name` = ?,`driver_surname` = ?,`is_cheap_op` = ?,`in_advance` = ?,`voltage` = ?,`voltageTime` = ?,`temperatureSensors` = ?,`immobilizerEnabled` = ?,`immobilizerLocked` = ?,`startOfLastStandingWithPosition` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Car value) {
        stmt.bindLong(1, value.getId());
        if (value.getRegNo() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRegNo());
        }
        final int _tmp;
        _tmp = value.isRemoved() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getLat() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getLat());
        }
        if (value.getLng() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getLng());
        }
        if (value.getSpeed() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindDouble(6, value.getSpeed());
        }
        if (value.getFuel() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindDouble(7, value.getFuel());
        }
        if (value.getFuelTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getFuelTime());
        }
        final int _tmp_1;
        _tmp_1 = value.getHydraulicsIO() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getHasHydraulics() ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        if (value.getLastHydraulics() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getLastHydraulics());
        }
        final int _tmp_3;
        _tmp_3 = value.getIgnition() ? 1 : 0;
        stmt.bindLong(12, _tmp_3);
        if (value.getLastUpdated() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getLastUpdated());
        }
        stmt.bindLong(14, value.getLastUpdatedAny());
        if (value.getLastIgnition() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getLastIgnition());
        }
        if (value.getCarModel() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getCarModel());
        }
        if (value.getCarName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getCarName());
        }
        if (value.getDriverName() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getDriverName());
        }
        if (value.getDriverSurname() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getDriverSurname());
        }
        final int _tmp_4;
        _tmp_4 = value.isCheapOp() ? 1 : 0;
        stmt.bindLong(20, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.getInAdvance() ? 1 : 0;
        stmt.bindLong(21, _tmp_5);
        if (value.getVoltage() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindDouble(22, value.getVoltage());
        }
        if (value.getVoltageTime() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, value.getVoltageTime());
        }
        final java.lang.String _tmp_6;
        _tmp_6 = __converters.temperatureListToString(value.getTemperatureSensors());
        if (_tmp_6 == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, _tmp_6);
        }
        final int _tmp_7;
        _tmp_7 = value.getImmobilizerEnabled() ? 1 : 0;
        stmt.bindLong(25, _tmp_7);
        final Integer _tmp_8;
        if (value.getImmobilizerLocked() == null) {
          _tmp_8 = null;
        } else {
          _tmp_8 = value.getImmobilizerLocked() ? 1 : 0;
        }
        if (_tmp_8 == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindLong(26, _tmp_8);
        }
        if (value.getStartOfLastStandingWithPosition() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindLong(27, value.getStartOfLastStandingWithPosition());
        }
        // Position 28 fills WHERE id = ?; a Car whose id matches no row changes nothing and raises
        // no error.
        stmt.bindLong(28, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row of allCars is removed.
        final String _query = "DELETE FROM allCars";
        return _query;
      }
    };
    this.__preparedStmtOfClearStartOfLastStandingForAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only this one column is touched, in every row, and all other columns keep their values.
        final String _query = "UPDATE allCars SET startOfLastStandingWithPosition = NULL";
        return _query;
      }
    };
  }

  // Every car in the varargs is written in one transaction, so if one row fails none are kept; an
  // empty array commits with no rows written.
  @Override
  public void insert(final Car... cars) {
    // Room throws here if the call is made inside a suspending (coroutine) transaction, where
    // blocking database calls are not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCar.insert(cars);
      // Reached only when every row was inserted; endTransaction in the finally block commits when
      // this was called and rolls back otherwise.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // handleMultiple binds and runs the update statement once per car, all inside the single
  // transaction opened below.
  @Override
  public void update(final Car... cars) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The per-call count of changed rows from handleMultiple is not returned to the caller.
      __updateAdapterOfCar.handleMultiple(cars);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released after it ends, in
    // finally, so it goes back to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The number of deleted rows is discarded; an empty table simply deletes nothing and still
      // commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void clearStartOfLastStandingForAll() {
    __db.assertNotSuspendingTransaction();
    // Same acquire, transaction, release order as deleteAll, for the same reason: the shared
    // statement must be returned on failure too.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearStartOfLastStandingForAll.acquire();
    __db.beginTransaction();
    try {
      // Runs against every row regardless of its current value; rows already NULL stay NULL.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearStartOfLastStandingForAll.release(_stmt);
    }
  }

  // The id is bound once when the Flowable is built, and the same bound statement is reused each
  // time RxRoom re-runs the query after allCars changes.
  @Override
  public Flowable<Car> load(final int id) {
    final String _sql = "SELECT * FROM allCars WHERE id = ?";
    // RoomSQLiteQuery.acquire takes a query object from Room's pool, sized here for one argument.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // false means the query is not wrapped in a transaction; the table array names what RxRoom
    // watches for changes before calling the callable again.
    return RxRoom.createFlowable(__db, false, new String[]{"allCars"}, new Callable<Car>() {
      @Override
      public Car call() throws Exception {
        // A fresh cursor is opened on every run of the callable and closed in the finally block
        // below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by column name, so the order of columns in SELECT * does not
          // matter; a missing column throws IllegalArgumentException.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRegNo = CursorUtil.getColumnIndexOrThrow(_cursor, "reg_no");
          final int _cursorIndexOfRemoved = CursorUtil.getColumnIndexOrThrow(_cursor, "is_removed");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfFuel = CursorUtil.getColumnIndexOrThrow(_cursor, "fuel");
          final int _cursorIndexOfFuelTime = CursorUtil.getColumnIndexOrThrow(_cursor, "fuel_time");
          final int _cursorIndexOfHydraulicsIO = CursorUtil.getColumnIndexOrThrow(_cursor, "hydraulics_io");
          final int _cursorIndexOfHasHydraulics = CursorUtil.getColumnIndexOrThrow(_cursor, "hydraulics_enabled");
          final int _cursorIndexOfLastHydraulics = CursorUtil.getColumnIndexOrThrow(_cursor, "last_hydraulics");
          final int _cursorIndexOfIgnition = CursorUtil.getColumnIndexOrThrow(_cursor, "ignition");
          final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
          final int _cursorIndexOfLastUpdatedAny = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated_any");
          final int _cursorIndexOfLastIgnition = CursorUtil.getColumnIndexOrThrow(_cursor, "last_ignition");
          final int _cursorIndexOfCarModel = CursorUtil.getColumnIndexOrThrow(_cursor, "car_model");
          final int _cursorIndexOfCarName = CursorUtil.getColumnIndexOrThrow(_cursor, "car_name");
          final int _cursorIndexOfDriverName = CursorUtil.getColumnIndexOrThrow(_cursor, "driver_name");
          final int _cursorIndexOfDriverSurname = CursorUtil.getColumnIndexOrThrow(_cursor, "driver_surname");
          final int _cursorIndexOfIsCheapOp = CursorUtil.getColumnIndexOrThrow(_cursor, "is_cheap_op");
          final int _cursorIndexOfInAdvance = CursorUtil.getColumnIndexOrThrow(_cursor, "in_advance");
          final int _cursorIndexOfVoltage = CursorUtil.getColumnIndexOrThrow(_cursor, "voltage");
          final int _cursorIndexOfVoltageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "voltageTime");
          final int _cursorIndexOfTemperatureSensors = CursorUtil.getColumnIndexOrThrow(_cursor, "temperatureSensors");
          final int _cursorIndexOfImmobilizerEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "immobilizerEnabled");
          final int _cursorIndexOfImmobilizerLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "immobilizerLocked");
          final int _cursorIndexOfStartOfLastStandingWithPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "startOfLastStandingWithPosition");
          final Car _result;
          // Only the first row is read; when no row has this id the callable returns null.
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final java.lang.String _tmpRegNo;
            _tmpRegNo = _cursor.getString(_cursorIndexOfRegNo);
            final boolean _tmpRemoved;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfRemoved);
            // Any nonzero integer counts as true, so a stored 2 reads back as true just like 1.
            _tmpRemoved = _tmp != 0;
            final java.lang.Double _tmpLat;
            // isNull is tested before getDouble so a NULL lat becomes null instead of a number.
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final java.lang.Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final java.lang.Float _tmpSpeed;
            if (_cursor.isNull(_cursorIndexOfSpeed)) {
              _tmpSpeed = null;
            } else {
              // Read as a float even though it was written with bindDouble; e.g. a stored 12.3
              // comes back as 12.3f.
              _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
            }
            final java.lang.Double _tmpFuel;
            if (_cursor.isNull(_cursorIndexOfFuel)) {
              _tmpFuel = null;
            } else {
              _tmpFuel = _cursor.getDouble(_cursorIndexOfFuel);
            }
            final java.lang.Long _tmpFuelTime;
            if (_cursor.isNull(_cursorIndexOfFuelTime)) {
              _tmpFuelTime = null;
            } else {
              _tmpFuelTime = _cursor.getLong(_cursorIndexOfFuelTime);
            }
            final boolean _tmpHydraulicsIO;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHydraulicsIO);
            _tmpHydraulicsIO = _tmp_1 != 0;
            final boolean _tmpHasHydraulics;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasHydraulics);
            _tmpHasHydraulics = _tmp_2 != 0;
            final java.lang.Long _tmpLastHydraulics;
            if (_cursor.isNull(_cursorIndexOfLastHydraulics)) {
              _tmpLastHydraulics = null;
            } else {
              _tmpLastHydraulics = _cursor.getLong(_cursorIndexOfLastHydraulics);
            }
            final boolean _tmpIgnition;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIgnition);
            _tmpIgnition = _tmp_3 != 0;
            final java.lang.Long _tmpLastUpdated;
            if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
              _tmpLastUpdated = null;
            } else {
              _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
            }
            final long _tmpLastUpdatedAny;
            // Read with no isNull test, matching the unconditional bind in the write adapters.
            _tmpLastUpdatedAny = _cursor.getLong(_cursorIndexOfLastUpdatedAny);
            final java.lang.Long _tmpLastIgnition;
            if (_cursor.isNull(_cursorIndexOfLastIgnition)) {
              _tmpLastIgnition = null;
            } else {
              _tmpLastIgnition = _cursor.getLong(_cursorIndexOfLastIgnition);
            }
            final java.lang.String _tmpCarModel;
            // String columns need no isNull test; the cursor's getString gives null for a NULL
            // value.
            _tmpCarModel = _cursor.getString(_cursorIndexOfCarModel);
            final java.lang.String _tmpCarName;
            _tmpCarName = _cursor.getString(_cursorIndexOfCarName);
            final java.lang.String _tmpDriverName;
            _tmpDriverName = _cursor.getString(_cursorIndexOfDriverName);
            final java.lang.String _tmpDriverSurname;
            _tmpDriverSurname = _cursor.getString(_cursorIndexOfDriverSurname);
            final boolean _tmpIsCheapOp;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsCheapOp);
            _tmpIsCheapOp = _tmp_4 != 0;
            final boolean _tmpInAdvance;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfInAdvance);
            _tmpInAdvance = _tmp_5 != 0;
            final java.lang.Float _tmpVoltage;
            if (_cursor.isNull(_cursorIndexOfVoltage)) {
              _tmpVoltage = null;
            } else {
              // Voltage, like speed, is read back as a Float from a column written through
              // bindDouble.
              _tmpVoltage = _cursor.getFloat(_cursorIndexOfVoltage);
            }
            final java.lang.Long _tmpVoltageTime;
            if (_cursor.isNull(_cursorIndexOfVoltageTime)) {
              _tmpVoltageTime = null;
            } else {
              _tmpVoltageTime = _cursor.getLong(_cursorIndexOfVoltageTime);
            }
            final java.util.List<Temperature> _tmpTemperatureSensors;
            final java.lang.String _tmp_6;
            _tmp_6 = _cursor.getString(_cursorIndexOfTemperatureSensors);
            // The converter receives the raw text, possibly null, and its result goes into the Car
            // unchanged.
            _tmpTemperatureSensors = __converters.stringToTemperatureList(_tmp_6);
            final boolean _tmpImmobilizerEnabled;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfImmobilizerEnabled);
            _tmpImmobilizerEnabled = _tmp_7 != 0;
            final java.lang.Boolean _tmpImmobilizerLocked;
            final Integer _tmp_8;
            if (_cursor.isNull(_cursorIndexOfImmobilizerLocked)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getInt(_cursorIndexOfImmobilizerLocked);
            }
            // Reverses the three-state write: NULL gives null, 0 gives false, any other integer
            // gives true.
            _tmpImmobilizerLocked = _tmp_8 == null ? null : _tmp_8 != 0;
            final java.lang.Long _tmpStartOfLastStandingWithPosition;
            if (_cursor.isNull(_cursorIndexOfStartOfLastStandingWithPosition)) {
              _tmpStartOfLastStandingWithPosition = null;
            } else {
              _tmpStartOfLastStandingWithPosition = _cursor.getLong(_cursorIndexOfStartOfLastStandingWithPosition);
            }
            // Arguments follow the Car constructor's parameter order, which is the same order as
            // the columns in the insert statement.
            _result = new Car(_tmpId,_tmpRegNo,_tmpRemoved,_tmpLat,_tmpLng,_tmpSpeed,_tmpFuel,_tmpFuelTime,_tmpHydraulicsIO,_tmpHasHydraulics,_tmpLastHydraulics,_tmpIgnition,_tmpLastUpdated,_tmpLastUpdatedAny,_tmpLastIgnition,_tmpCarModel,_tmpCarName,_tmpDriverName,_tmpDriverSurname,_tmpIsCheapOp,_tmpInAdvance,_tmpVoltage,_tmpVoltageTime,_tmpTemperatureSensors,_tmpImmobilizerEnabled,_tmpImmobilizerLocked,_tmpStartOfLastStandingWithPosition);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query object stays bound for as long as RxRoom may re-run the callable, and
      // goes back to the pool only when the callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking lookup on the caller's thread that returns at most one Car; with no ORDER BY, which
  // row comes first among several sharing a reg_no is left to SQLite.
  @Override
  public Car get(final String regNo) {
    final String _sql = "SELECT * FROM allCars WHERE reg_no = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null regNo binds NULL, and in SQL reg_no = NULL is never true, so get(null) always returns
    // null.
    if (regNo == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, regNo);
    }
    // This check comes before the query because, unlike the Flowable readers, this method queries
    // at once on the calling thread.
    __db.assertNotSuspendingTransaction();
    // false means no surrounding transaction, and no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Same name-based index lookup as in load, so a schema change surfaces here as an
      // IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRegNo = CursorUtil.getColumnIndexOrThrow(_cursor, "reg_no");
      final int _cursorIndexOfRemoved = CursorUtil.getColumnIndexOrThrow(_cursor, "is_removed");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfFuel = CursorUtil.getColumnIndexOrThrow(_cursor, "fuel");
      final int _cursorIndexOfFuelTime = CursorUtil.getColumnIndexOrThrow(_cursor, "fuel_time");
      final int _cursorIndexOfHydraulicsIO = CursorUtil.getColumnIndexOrThrow(_cursor, "hydraulics_io");
      final int _cursorIndexOfHasHydraulics = CursorUtil.getColumnIndexOrThrow(_cursor, "hydraulics_enabled");
      final int _cursorIndexOfLastHydraulics = CursorUtil.getColumnIndexOrThrow(_cursor, "last_hydraulics");
      final int _cursorIndexOfIgnition = CursorUtil.getColumnIndexOrThrow(_cursor, "ignition");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
      final int _cursorIndexOfLastUpdatedAny = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated_any");
      final int _cursorIndexOfLastIgnition = CursorUtil.getColumnIndexOrThrow(_cursor, "last_ignition");
      final int _cursorIndexOfCarModel = CursorUtil.getColumnIndexOrThrow(_cursor, "car_model");
      final int _cursorIndexOfCarName = CursorUtil.getColumnIndexOrThrow(_cursor, "car_name");
      final int _cursorIndexOfDriverName = CursorUtil.getColumnIndexOrThrow(_cursor, "driver_name");
      final int _cursorIndexOfDriverSurname = CursorUtil.getColumnIndexOrThrow(_cursor, "driver_surname");
      final int _cursorIndexOfIsCheapOp = CursorUtil.getColumnIndexOrThrow(_cursor, "is_cheap_op");
      final int _cursorIndexOfInAdvance = CursorUtil.getColumnIndexOrThrow(_cursor, "in_advance");
      final int _cursorIndexOfVoltage = CursorUtil.getColumnIndexOrThrow(_cursor, "voltage");
      final int _cursorIndexOfVoltageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "voltageTime");
      final int _cursorIndexOfTemperatureSensors = CursorUtil.getColumnIndexOrThrow(_cursor, "temperatureSensors");
      final int _cursorIndexOfImmobilizerEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "immobilizerEnabled");
      final int _cursorIndexOfImmobilizerLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "immobilizerLocked");
      final int _cursorIndexOfStartOfLastStandingWithPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "startOfLastStandingWithPosition");
      final Car _result;
      // moveToFirst returns false on an empty result, and the method then returns null rather than
      // throwing.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final java.lang.String _tmpRegNo;
        _tmpRegNo = _cursor.getString(_cursorIndexOfRegNo);
        final boolean _tmpRemoved;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRemoved);
        // The 0 or 1 written by the adapters becomes the boolean here.
        _tmpRemoved = _tmp != 0;
        final java.lang.Double _tmpLat;
        if (_cursor.isNull(_cursorIndexOfLat)) {
          _tmpLat = null;
        } else {
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        }
        final java.lang.Double _tmpLng;
        if (_cursor.isNull(_cursorIndexOfLng)) {
          _tmpLng = null;
        } else {
          _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        }
        final java.lang.Float _tmpSpeed;
        if (_cursor.isNull(_cursorIndexOfSpeed)) {
          _tmpSpeed = null;
        } else {
          // Speed comes back through getFloat, the same float narrowing as in load.
          _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        }
        final java.lang.Double _tmpFuel;
        if (_cursor.isNull(_cursorIndexOfFuel)) {
          _tmpFuel = null;
        } else {
          _tmpFuel = _cursor.getDouble(_cursorIndexOfFuel);
        }
        final java.lang.Long _tmpFuelTime;
        if (_cursor.isNull(_cursorIndexOfFuelTime)) {
          _tmpFuelTime = null;
        } else {
          _tmpFuelTime = _cursor.getLong(_cursorIndexOfFuelTime);
        }
        final boolean _tmpHydraulicsIO;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHydraulicsIO);
        _tmpHydraulicsIO = _tmp_1 != 0;
        final boolean _tmpHasHydraulics;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHasHydraulics);
        _tmpHasHydraulics = _tmp_2 != 0;
        final java.lang.Long _tmpLastHydraulics;
        if (_cursor.isNull(_cursorIndexOfLastHydraulics)) {
          _tmpLastHydraulics = null;
        } else {
          _tmpLastHydraulics = _cursor.getLong(_cursorIndexOfLastHydraulics);
        }
        final boolean _tmpIgnition;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIgnition);
        _tmpIgnition = _tmp_3 != 0;
        final java.lang.Long _tmpLastUpdated;
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _tmpLastUpdated = null;
        } else {
          _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
        final long _tmpLastUpdatedAny;
        _tmpLastUpdatedAny = _cursor.getLong(_cursorIndexOfLastUpdatedAny);
        final java.lang.Long _tmpLastIgnition;
        if (_cursor.isNull(_cursorIndexOfLastIgnition)) {
          _tmpLastIgnition = null;
        } else {
          _tmpLastIgnition = _cursor.getLong(_cursorIndexOfLastIgnition);
        }
        final java.lang.String _tmpCarModel;
        _tmpCarModel = _cursor.getString(_cursorIndexOfCarModel);
        final java.lang.String _tmpCarName;
        _tmpCarName = _cursor.getString(_cursorIndexOfCarName);
        final java.lang.String _tmpDriverName;
        _tmpDriverName = _cursor.getString(_cursorIndexOfDriverName);
        final java.lang.String _tmpDriverSurname;
        _tmpDriverSurname = _cursor.getString(_cursorIndexOfDriverSurname);
        final boolean _tmpIsCheapOp;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsCheapOp);
        _tmpIsCheapOp = _tmp_4 != 0;
        final boolean _tmpInAdvance;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfInAdvance);
        _tmpInAdvance = _tmp_5 != 0;
        final java.lang.Float _tmpVoltage;
        if (_cursor.isNull(_cursorIndexOfVoltage)) {
          _tmpVoltage = null;
        } else {
          _tmpVoltage = _cursor.getFloat(_cursorIndexOfVoltage);
        }
        final java.lang.Long _tmpVoltageTime;
        if (_cursor.isNull(_cursorIndexOfVoltageTime)) {
          _tmpVoltageTime = null;
        } else {
          _tmpVoltageTime = _cursor.getLong(_cursorIndexOfVoltageTime);
        }
        final java.util.List<Temperature> _tmpTemperatureSensors;
        final java.lang.String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfTemperatureSensors);
        // A NULL sensor column reaches the converter as a null string.
        _tmpTemperatureSensors = __converters.stringToTemperatureList(_tmp_6);
        final boolean _tmpImmobilizerEnabled;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfImmobilizerEnabled);
        _tmpImmobilizerEnabled = _tmp_7 != 0;
        final java.lang.Boolean _tmpImmobilizerLocked;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfImmobilizerLocked)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfImmobilizerLocked);
        }
        // null stays null, so the difference between unknown and unlocked survives the round trip.
        _tmpImmobilizerLocked = _tmp_8 == null ? null : _tmp_8 != 0;
        final java.lang.Long _tmpStartOfLastStandingWithPosition;
        if (_cursor.isNull(_cursorIndexOfStartOfLastStandingWithPosition)) {
          _tmpStartOfLastStandingWithPosition = null;
        } else {
          _tmpStartOfLastStandingWithPosition = _cursor.getLong(_cursorIndexOfStartOfLastStandingWithPosition);
        }
        // Built with the same 27-argument constructor call as load, so both readers yield
        // identical Car objects for the same row.
        _result = new Car(_tmpId,_tmpRegNo,_tmpRemoved,_tmpLat,_tmpLng,_tmpSpeed,_tmpFuel,_tmpFuelTime,_tmpHydraulicsIO,_tmpHasHydraulics,_tmpLastHydraulics,_tmpIgnition,_tmpLastUpdated,_tmpLastUpdatedAny,_tmpLastIgnition,_tmpCarModel,_tmpCarName,_tmpDriverName,_tmpDriverSurname,_tmpIsCheapOp,_tmpInAdvance,_tmpVoltage,_tmpVoltageTime,_tmpTemperatureSensors,_tmpImmobilizerEnabled,_tmpImmobilizerLocked,_tmpStartOfLastStandingWithPosition);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, in finally, so both happen even
      // when reading a column throws.
      _cursor.close();
      // Released right after its single use, unlike the Flowable methods, which keep their
      // statement for repeated runs.
      _statement.release();
    }
  }

  // Emits the whole table as a list each time allCars changes; there is no WHERE clause, so rows
  // with is_removed set are included too.
  @Override
  public Flowable<List<Car>> loadAll() {
    final String _sql = "SELECT * FROM allCars";
    // Zero arguments, so the pooled query needs no binding before it is handed to RxRoom.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(__db, false, new String[]{"allCars"}, new Callable<List<Car>>() {
      @Override
      public List<Car> call() throws Exception {
        // Each re-run reads the table from scratch; no earlier list is reused or patched.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRegNo = CursorUtil.getColumnIndexOrThrow(_cursor, "reg_no");
          final int _cursorIndexOfRemoved = CursorUtil.getColumnIndexOrThrow(_cursor, "is_removed");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfFuel = CursorUtil.getColumnIndexOrThrow(_cursor, "fuel");
          final int _cursorIndexOfFuelTime = CursorUtil.getColumnIndexOrThrow(_cursor, "fuel_time");
          final int _cursorIndexOfHydraulicsIO = CursorUtil.getColumnIndexOrThrow(_cursor, "hydraulics_io");
          final int _cursorIndexOfHasHydraulics = CursorUtil.getColumnIndexOrThrow(_cursor, "hydraulics_enabled");
          final int _cursorIndexOfLastHydraulics = CursorUtil.getColumnIndexOrThrow(_cursor, "last_hydraulics");
          final int _cursorIndexOfIgnition = CursorUtil.getColumnIndexOrThrow(_cursor, "ignition");
          final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
          final int _cursorIndexOfLastUpdatedAny = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated_any");
          final int _cursorIndexOfLastIgnition = CursorUtil.getColumnIndexOrThrow(_cursor, "last_ignition");
          final int _cursorIndexOfCarModel = CursorUtil.getColumnIndexOrThrow(_cursor, "car_model");
          final int _cursorIndexOfCarName = CursorUtil.getColumnIndexOrThrow(_cursor, "car_name");
          final int _cursorIndexOfDriverName = CursorUtil.getColumnIndexOrThrow(_cursor, "driver_name");
          final int _cursorIndexOfDriverSurname = CursorUtil.getColumnIndexOrThrow(_cursor, "driver_surname");
          final int _cursorIndexOfIsCheapOp = CursorUtil.getColumnIndexOrThrow(_cursor, "is_cheap_op");
          final int _cursorIndexOfInAdvance = CursorUtil.getColumnIndexOrThrow(_cursor, "in_advance");
          final int _cursorIndexOfVoltage = CursorUtil.getColumnIndexOrThrow(_cursor, "voltage");
          final int _cursorIndexOfVoltageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "voltageTime");
          final int _cursorIndexOfTemperatureSensors = CursorUtil.getColumnIndexOrThrow(_cursor, "temperatureSensors");
          final int _cursorIndexOfImmobilizerEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "immobilizerEnabled");
          final int _cursorIndexOfImmobilizerLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "immobilizerLocked");
          final int _cursorIndexOfStartOfLastStandingWithPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "startOfLastStandingWithPosition");
          // Capacity comes from getCount; an empty table gives an empty list, never null.
          final List<Car> _result = new ArrayList<Car>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row, starting from
          // the first.
          while(_cursor.moveToNext()) {
            final Car _item;
            final int _tmpId;
            // Every row is decoded with the same steps as the single-row readers.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final java.lang.String _tmpRegNo;
            _tmpRegNo = _cursor.getString(_cursorIndexOfRegNo);
            final boolean _tmpRemoved;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfRemoved);
            _tmpRemoved = _tmp != 0;
            final java.lang.Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final java.lang.Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final java.lang.Float _tmpSpeed;
            if (_cursor.isNull(_cursorIndexOfSpeed)) {
              _tmpSpeed = null;
            } else {
              _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
            }
            final java.lang.Double _tmpFuel;
            if (_cursor.isNull(_cursorIndexOfFuel)) {
              _tmpFuel = null;
            } else {
              _tmpFuel = _cursor.getDouble(_cursorIndexOfFuel);
            }
            final java.lang.Long _tmpFuelTime;
            if (_cursor.isNull(_cursorIndexOfFuelTime)) {
              _tmpFuelTime = null;
            } else {
              _tmpFuelTime = _cursor.getLong(_cursorIndexOfFuelTime);
            }
            final boolean _tmpHydraulicsIO;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHydraulicsIO);
            _tmpHydraulicsIO = _tmp_1 != 0;
            final boolean _tmpHasHydraulics;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasHydraulics);
            _tmpHasHydraulics = _tmp_2 != 0;
            final java.lang.Long _tmpLastHydraulics;
            if (_cursor.isNull(_cursorIndexOfLastHydraulics)) {
              _tmpLastHydraulics = null;
            } else {
              _tmpLastHydraulics = _cursor.getLong(_cursorIndexOfLastHydraulics);
            }
            final boolean _tmpIgnition;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIgnition);
            _tmpIgnition = _tmp_3 != 0;
            final java.lang.Long _tmpLastUpdated;
            if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
              _tmpLastUpdated = null;
            } else {
              _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
            }
            final long _tmpLastUpdatedAny;
            _tmpLastUpdatedAny = _cursor.getLong(_cursorIndexOfLastUpdatedAny);
            final java.lang.Long _tmpLastIgnition;
            if (_cursor.isNull(_cursorIndexOfLastIgnition)) {
              _tmpLastIgnition = null;
            } else {
              _tmpLastIgnition = _cursor.getLong(_cursorIndexOfLastIgnition);
            }
            final java.lang.String _tmpCarModel;
            _tmpCarModel = _cursor.getString(_cursorIndexOfCarModel);
            final java.lang.String _tmpCarName;
            _tmpCarName = _cursor.getString(_cursorIndexOfCarName);
            final java.lang.String _tmpDriverName;
            _tmpDriverName = _cursor.getString(_cursorIndexOfDriverName);
            final java.lang.String _tmpDriverSurname;
            _tmpDriverSurname = _cursor.getString(_cursorIndexOfDriverSurname);
            final boolean _tmpIsCheapOp;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsCheapOp);
            _tmpIsCheapOp = _tmp_4 != 0;
            final boolean _tmpInAdvance;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfInAdvance);
            _tmpInAdvance = _tmp_5 != 0;
            final java.lang.Float _tmpVoltage;
            if (_cursor.isNull(_cursorIndexOfVoltage)) {
              _tmpVoltage = null;
            } else {
              _tmpVoltage = _cursor.getFloat(_cursorIndexOfVoltage);
            }
            final java.lang.Long _tmpVoltageTime;
            if (_cursor.isNull(_cursorIndexOfVoltageTime)) {
              _tmpVoltageTime = null;
            } else {
              _tmpVoltageTime = _cursor.getLong(_cursorIndexOfVoltageTime);
            }
            final java.util.List<Temperature> _tmpTemperatureSensors;
            final java.lang.String _tmp_6;
            _tmp_6 = _cursor.getString(_cursorIndexOfTemperatureSensors);
            // Each row gets its own list from the converter; rows do not share a sensor list.
            _tmpTemperatureSensors = __converters.stringToTemperatureList(_tmp_6);
            final boolean _tmpImmobilizerEnabled;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfImmobilizerEnabled);
            _tmpImmobilizerEnabled = _tmp_7 != 0;
            final java.lang.Boolean _tmpImmobilizerLocked;
            final Integer _tmp_8;
            if (_cursor.isNull(_cursorIndexOfImmobilizerLocked)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getInt(_cursorIndexOfImmobilizerLocked);
            }
            _tmpImmobilizerLocked = _tmp_8 == null ? null : _tmp_8 != 0;
            final java.lang.Long _tmpStartOfLastStandingWithPosition;
            if (_cursor.isNull(_cursorIndexOfStartOfLastStandingWithPosition)) {
              _tmpStartOfLastStandingWithPosition = null;
            } else {
              _tmpStartOfLastStandingWithPosition = _cursor.getLong(_cursorIndexOfStartOfLastStandingWithPosition);
            }
            // One new Car per row, added in cursor order; without ORDER BY that order is whatever
            // SQLite returns.
            _item = new Car(_tmpId,_tmpRegNo,_tmpRemoved,_tmpLat,_tmpLng,_tmpSpeed,_tmpFuel,_tmpFuelTime,_tmpHydraulicsIO,_tmpHasHydraulics,_tmpLastHydraulics,_tmpIgnition,_tmpLastUpdated,_tmpLastUpdatedAny,_tmpLastIgnition,_tmpCarModel,_tmpCarName,_tmpDriverName,_tmpDriverSurname,_tmpIsCheapOp,_tmpInAdvance,_tmpVoltage,_tmpVoltageTime,_tmpTemperatureSensors,_tmpImmobilizerEnabled,_tmpImmobilizerLocked,_tmpStartOfLastStandingWithPosition);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even if building a Car throws partway through the
          // table.
          _cursor.close();
        }
      }

      // Keeps the pooled query alive for later re-runs and returns it to the pool only when the
      // callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Selects only lat and lng, but the Flowable is still re-run on any change to allCars, including
  // changes to other columns.
  @Override
  public Flowable<LocationTuple> loadLocation(final int id) {
    // Two columns only, so the column lookups below need just these two names.
    final String _sql = "SELECT lat, lng FROM allCars WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once; every later run of the callable uses that same id.
    _statement.bindLong(_argIndex, id);
    return RxRoom.createFlowable(__db, false, new String[]{"allCars"}, new Callable<LocationTuple>() {
      @Override
      public LocationTuple call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Only lat and lng exist in this cursor, so no other column may be looked up here.
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final LocationTuple _result;
          // No matching row makes the callable return null, the same as in load.
          if(_cursor.moveToFirst()) {
            final double _tmpLat;
            // Read into primitive doubles with no isNull test, unlike the Car readers; a NULL
            // coordinate yields whatever the cursor's getDouble gives for NULL.
            _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            final double _tmpLng;
            _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            // LocationTuple takes the two doubles in lat, lng order, as selected.
            _result = new LocationTuple(_tmpLat,_tmpLng);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed in finally so each run releases it even when reading fails.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query only once the callable is garbage collected, since the Flowable
        // may query again after each table change.
        _statement.release();
      }
    });
  }
}
