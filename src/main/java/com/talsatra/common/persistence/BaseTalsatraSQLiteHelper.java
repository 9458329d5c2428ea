/*
 * Builds and migrates the app's SQLite schema through the SQLiteOpenHelper lifecycle. On a fresh
 * database, onCreate issues CREATE TABLE and CREATE INDEX statements, which SQLiteStatementsHelper
 * builds from each table class's name and column list; no migration scripts run on that path. On
 * an existing database, onUpgrade walks a fixed list of version steps and runs the SQL that
 * DbUpdateInfoHolder supplies for each step the stored version has not yet reached, with one
 * transaction per step. clearDatabase drops the tables by name and does not recreate them.
 */
package com.talsatra.common.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.talsatra.common.persistence.cosmic.tables.CosmicSceneTable;
import com.talsatra.common.persistence.cosmic.tables.CosmicSpacesTable;
import com.talsatra.common.persistence.knowledge.KnowledgeLinkingTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeArSceneNodeTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetArSceneTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAudioTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeDocumentTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeEntitiesProcedureReferencesTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeFolderTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeImageTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProcedureActionsTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProcedureStepsTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProceduresTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeSnippetTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeVideoTable;
import com.talsatra.common.persistence.knowledge.tables.spatial.NodeCommentsDataTable;
import com.talsatra.common.persistence.knowledge.tables.spatial.RealtimeTagsTable;
import com.talsatra.common.persistence.logic.tables.LogicProcedureTable;
import com.talsatra.common.persistence.tables.ChatMessagesTable;
import com.talsatra.common.persistence.tables.ImageChatMessagesRequestsTable;
import com.talsatra.common.persistence.tables.TicketFieldsValuesTable;
import com.talsatra.common.persistence.tables.TicketRecipientsTable;
import com.talsatra.common.persistence.tables.TicketsTable;
import com.talsatra.common.persistence.tables.ticket_task.TicketTaskActionMediaDownloadsTable;
import com.talsatra.common.persistence.tables.ticket_task.TicketTasksTable;
import com.talsatra.common.persistence.util.SQLiteStatementsHelper;
import com.talsatra.common.utils.Log;

public class BaseTalsatraSQLiteHelper extends SQLiteOpenHelper {

  private static final String LOG_TAG = "BaseTalsatraSQLiteHlpr";

  /**
   * Passes name, factory and version straight to SQLiteOpenHelper; when the database is opened,
   * the version given here decides whether onCreate, onUpgrade or neither runs.
   */
  public BaseTalsatraSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.d(LOG_TAG, "onCreate(): ");

    // A new install gets exactly what createBasisTables creates and none of the upgrade scripts,
    // so schema added through an upgrade step reaches new installs only if it is also built here
    // or in the table classes' column lists.
    createBasisTables(db);
  }

  /**
   * Creates the base tables and their indexes.
   */
  private void createBasisTables(SQLiteDatabase db) {
    // Each statement is built from the table class's column array, so column names and types come
    // from those classes; if any table fails to create, execSQL throws out of onCreate.
    createTable(db, TicketsTable.getTableName(), TicketsTable.getTableColumns());
    createTable(db, TicketFieldsValuesTable.getTableName(), TicketFieldsValuesTable.getTableColumns());
    createTable(db, ChatMessagesTable.getTableName(), ChatMessagesTable.getTableColumns());
    createTable(db, ImageChatMessagesRequestsTable.getTableName(), ImageChatMessagesRequestsTable.getTableColumns());
    createTable(db, TicketRecipientsTable.getTableName(), TicketRecipientsTable.getTableColumns());

    createTable(db, LogicProcedureTable.getTableName(), LogicProcedureTable.getTableColumns());
    // The index is created right after its table because CREATE INDEX needs the table to exist
    // already.
    createIndex(db, LogicProcedureTable.getTableName(), LogicProcedureTable.COLUMN_PROCEDURE_ID);

    createTable(db, CosmicSpacesTable.getTableName(), CosmicSpacesTable.getTableColumns());
    createIndex(db, CosmicSpacesTable.getTableName(), CosmicSpacesTable.COLUMN_SPACE_ID);

    String cosmicScenesCreateTableString = SQLiteStatementsHelper.getCreateTableString(CosmicSceneTable.getTableName(), CosmicSceneTable.getTableColumns());
    // The generated statement's last two characters are cut off and
    // CosmicSceneTable.SUFFIX_CREATE_TABLE is appended in their place, so this only works while
    // getCreateTableString ends its output with exactly two characters that the suffix is meant to
    // replace.
    cosmicScenesCreateTableString = cosmicScenesCreateTableString.substring(0, cosmicScenesCreateTableString.length() - 2) + CosmicSceneTable.SUFFIX_CREATE_TABLE;
    // The raw-string overload is used because the statement text is already complete after the
    // edit above.
    createTable(db, cosmicScenesCreateTableString);
    createIndex(db, CosmicSceneTable.getTableName(), CosmicSceneTable.COLUMN_SPACE_ID);
    // This chat messages index sits apart from its table, which is fine because it only has to
    // follow that table's creation further up.
    createIndex(db, ChatMessagesTable.getTableName(), ChatMessagesTable.COLUMN_QB_DIALOG_ID);

    createTable(db, KnowledgeAudioTable.getTableName(), KnowledgeAudioTable.getTableColumns());
    createTable(db, KnowledgeBaseEntityTable.getTableName(), KnowledgeBaseEntityTable.getTableColumns());
    createIndex(db, KnowledgeBaseEntityTable.getTableName(), KnowledgeBaseEntityTable.COLUMN_PARENT_ID);

    createTable(db, KnowledgeDocumentTable.getTableName(), KnowledgeDocumentTable.getTableColumns());
    createTable(db, KnowledgeFolderTable.getTableName(), KnowledgeFolderTable.getTableColumns());
    createTable(db, KnowledgeImageTable.getTableName(), KnowledgeImageTable.getTableColumns());
    createTable(db, KnowledgeSnippetTable.getTableName(), KnowledgeSnippetTable.getTableColumns());
    createTable(db, KnowledgeVideoTable.getTableName(), KnowledgeVideoTable.getTableColumns());
    createTable(db, KnowledgeProceduresTable.getTableName(), KnowledgeProceduresTable.getTableColumns());
    createTable(db, KnowledgeProcedureStepsTable.getTableName(), KnowledgeProcedureStepsTable.getTableColumns());
    createTable(db, KnowledgeProcedureActionsTable.getTableName(), KnowledgeProcedureActionsTable.getTableColumns());
    createTable(db, KnowledgeEntitiesProcedureReferencesTable.getTableName(), KnowledgeEntitiesProcedureReferencesTable.getTableColumns());

    createTable(db, TicketTasksTable.getTableName(), TicketTasksTable.getTableColumns());

    createTable(db, TicketTaskActionMediaDownloadsTable.getTableName(), TicketTaskActionMediaDownloadsTable.getTableColumns());

    createTable(db, KnowledgeLinkingTable.getTableName(), KnowledgeLinkingTable.getTableColumns());

    createTable(db, NodeCommentsDataTable.getTableName(), NodeCommentsDataTable.getTableColumns());
    createTable(db, RealtimeTagsTable.getTableName(), RealtimeTagsTable.getTableColumns());
  }

  /**
   * Protected so subclasses can add their own tables with the same statement builder and logging
   * as the base schema.
   */
  protected void createTable(SQLiteDatabase db, String tableName, TableColumn[] tableColumns) {
    String tableCreateString = SQLiteStatementsHelper.getCreateTableString(tableName, tableColumns);
    createTable(db, tableCreateString);
  }

  /**
   * Runs a complete statement exactly as given; the Cosmic scene table goes through here directly
   * because its text is edited before execution.
   */
  private void createTable(SQLiteDatabase db, String tableCreateString) {
    Log.d(LOG_TAG, "createTable: " + tableCreateString);
    db.execSQL(tableCreateString);
  }

  /**
   * The statement has no IF NOT EXISTS, so calling this twice for the same table and column makes
   * execSQL throw.
   */
  private void createIndex(SQLiteDatabase db, String tableName, TableColumn column) {
    String tableIndexCreate = getCreateTableIndexString(tableName, column);
    Log.d(LOG_TAG, tableIndexCreate);
    db.execSQL(tableIndexCreate);
  }

  private void dropTable(SQLiteDatabase db, String tableName) {
    Log.d(LOG_TAG, "dropTable(): " + tableName);

    // drop the table
    db.execSQL(SQLiteStatementsHelper.getDropTableStatement(tableName));
  }

  /**
   * Drops the listed tables one after another on the given database and recreates none of them;
   * the schema has to be built again before these tables can be used.
   */
  public void clearDatabase(SQLiteDatabase db) {
    Log.d(LOG_TAG, "clearDatabase(): ");

    dropTable(db, TicketsTable.getTableName());
    dropTable(db, TicketFieldsValuesTable.getTableName());
    dropTable(db, ChatMessagesTable.getTableName());
    dropTable(db, ImageChatMessagesRequestsTable.getTableName());
    dropTable(db, TicketRecipientsTable.getTableName());
    dropTable(db, CosmicSpacesTable.getTableName());
    dropTable(db, CosmicSceneTable.getTableName());
    dropTable(db, LogicProcedureTable.getTableName());
    dropTable(db, KnowledgeAudioTable.getTableName());
    dropTable(db, KnowledgeBaseEntityTable.getTableName());
    dropTable(db, KnowledgeDocumentTable.getTableName());
    dropTable(db, KnowledgeFolderTable.getTableName());
    dropTable(db, KnowledgeImageTable.getTableName());
    dropTable(db, KnowledgeSnippetTable.getTableName());
    dropTable(db, KnowledgeVideoTable.getTableName());
    dropTable(db, KnowledgeProceduresTable.getTableName());
    dropTable(db, KnowledgeProcedureStepsTable.getTableName());
    dropTable(db, KnowledgeProcedureActionsTable.getTableName());
    dropTable(db, KnowledgeEntitiesProcedureReferencesTable.getTableName());
    dropTable(db, TicketTasksTable.getTableName());
    dropTable(db, TicketTaskActionMediaDownloadsTable.getTableName());
    dropTable(db, KnowledgeAssetTable.getTableName());
    dropTable(db, KnowledgeLinkingTable.getTableName());
    dropTable(db, KnowledgeAssetArSceneTable.Companion.getTableName());
    dropTable(db, KnowledgeArSceneNodeTable.Companion.getTableName());
    dropTable(db, NodeCommentsDataTable.getTableName());
    dropTable(db, RealtimeTagsTable.getTableName());
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.d(LOG_TAG, "onUpgrade from " + oldVersion + " to " + newVersion);

    // Steps are listed in ascending order and each runs only if oldVersion is below it, so an
    // upgrade from 50 runs 51 through 58 in turn and an upgrade from 58 runs none; newVersion
    // bounds nothing here.
    checkDbVersionUpgrade(db, oldVersion, 21);
    checkDbVersionUpgrade(db, oldVersion, 22);
    checkDbVersionUpgrade(db, oldVersion, 23);
    checkDbVersionUpgrade(db, oldVersion, 24);
    checkDbVersionUpgrade(db, oldVersion, 25);
    checkDbVersionUpgrade(db, oldVersion, 26);
    checkDbVersionUpgrade(db, oldVersion, 27);
    checkDbVersionUpgrade(db, oldVersion, 28);
    checkDbVersionUpgrade(db, oldVersion, 29);
    checkDbVersionUpgrade(db, oldVersion, 30);
    checkDbVersionUpgrade(db, oldVersion, 31);
    checkDbVersionUpgrade(db, oldVersion, 32);
    checkDbVersionUpgrade(db, oldVersion, 33);
    checkDbVersionUpgrade(db, oldVersion, 34);
    checkDbVersionUpgrade(db, oldVersion, 35);
    checkDbVersionUpgrade(db, oldVersion, 36);
    checkDbVersionUpgrade(db, oldVersion, 37);
    checkDbVersionUpgrade(db, oldVersion, 38);
    checkDbVersionUpgrade(db, oldVersion, 39);
    checkDbVersionUpgrade(db, oldVersion, 40);
    checkDbVersionUpgrade(db, oldVersion, 41);
    checkDbVersionUpgrade(db, oldVersion, 42);
    // There is no step for 43, so an upgrade from 42 goes straight to 44 and no SQL for version 43
    // is run here.
    checkDbVersionUpgrade(db, oldVersion, 44);
    checkDbVersionUpgrade(db, oldVersion, 45);
    checkDbVersionUpgrade(db, oldVersion, 46);
    checkDbVersionUpgrade(db, oldVersion, 47);
    checkDbVersionUpgrade(db, oldVersion, 48);
    checkDbVersionUpgrade(db, oldVersion, 49);
    checkDbVersionUpgrade(db, oldVersion, 50);
    checkDbVersionUpgrade(db, oldVersion, 51);
    checkDbVersionUpgrade(db, oldVersion, 52);
    checkDbVersionUpgrade(db, oldVersion, 53);
    checkDbVersionUpgrade(db, oldVersion, 54);
    checkDbVersionUpgrade(db, oldVersion, 55);
    checkDbVersionUpgrade(db, oldVersion, 56);
    checkDbVersionUpgrade(db, oldVersion, 57);
    // A new schema version needs its own call added after this one; otherwise its SQL is not run
    // on upgrade.
    checkDbVersionUpgrade(db, oldVersion, 58);
  }

  /**
   * Index names join table and column: table T and column c give CREATE INDEX T_c_index ON T (c),
   * so each table and column pair maps to one fixed index name.
   */
  private String getCreateTableIndexString(String tableName, TableColumn column) {
    return String.format("CREATE INDEX %s_%s_index ON %s (%s)", tableName, column.getColumnName(), tableName, column.getColumnName());
  }

  /**
   * Compares each step against the original stored version, not against any version reached by
   * earlier steps, so every step above oldVersion runs whatever happened in the steps before it.
   */
  private void checkDbVersionUpgrade(SQLiteDatabase db, int curDatabaseVersion, int version) {
    if (curDatabaseVersion < version) {
      db.beginTransaction();
      try {
        // Statements come from DbUpdateInfoHolder, keyed by this step's version, and are executed
        // in list order.
        java.util.List<String> sqlArr = DbUpdateInfoHolder.getInstance().getSqlForDbUpdate(version);
        for (String s : sqlArr) {
          // A failing statement is caught so the rest of the step still runs, and the step still
          // reaches setTransactionSuccessful, so one bad statement does not roll back the others
          // in this step.
          try {
            db.execSQL(s);
          } catch (Exception e) {
            // The error is logged two seconds later through a Handler bound to the calling
            // thread's Looper, not at the moment of failure.
            new Handler().postDelayed(() -> Log.e(LOG_TAG, "Failed to update database version from " + curDatabaseVersion + " to " + version, e), 2000);
          }
        }
        db.setTransactionSuccessful();
      } finally {
        // The finally block closes the transaction even if fetching the SQL list throws; in that
        // case setTransactionSuccessful was never reached, so the step's changes are rolled back.
        db.endTransaction();
      }
    }
  }
}
