/*
 * Backs up the app's tables to an XML file and restores goals and steps from one. The constructor
 * opens the file once: for writing when isCreated is true, which gives an Exporter, or for reading
 * when the file exists, which gives an Importer. exportData or importData then uses that stream
 * and closes it when it finishes, so each instance serves one call. Export walks sqlite_master and
 * writes each table as nested export-database, table, row and col elements. Import hands the file
 * to a SAX parser whose handler, the Importer, recreates goals through goalsDbAdapter and maps
 * each old goal id to its new one so that steps can be reattached.
 */
package co.taltetor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

   public class DatabaseAssistant {
	private	static final String appDataDir = "/data/data/co.taltetor";
    private static final String myDataDir = Environment.getExternalStorageDirectory() +
	"/You Advance";
    private static final String	EXPORT_FILE_NAME = myDataDir + "/export.xml";  
    private Context _ctx=null;
    private goalsDbAdapter _mDbHelper=null;
    private SQLiteDatabase _db=null;
    private Exporter _exporter=null;
    private Importer _importer=null;
    protected LogOutput mLogOutput=null;

    public DatabaseAssistant(Context ctx, goalsDbAdapter mDbHelper,
    		                 String fileName, Boolean isCreated) {
        _ctx	= ctx;
        _mDbHelper = mDbHelper;
        // The database handle is read once here, and exportData queries this handle and writes its
        // path into the file header.
        _db     = _mDbHelper.mDb;
        mLogOutput = new LogOutput();
        
        try {
        	File myFile = new File(fileName);
            // In export mode, mkdir makes only the last folder level. createNewFile just returns
            // false for an existing file, which the FileOutputStream then truncates.
            if (isCreated) {
    			File myDir = new File(myDataDir);
    			if (!myDir.exists()) {
    				myDir.mkdir();
    			}
    			myFile.createNewFile();
            	FileOutputStream fOut = new FileOutputStream(myFile);
            	BufferedOutputStream bos = new BufferedOutputStream(fOut);
                _exporter = new Exporter(bos);
            }
            else
            	if (myFile.exists()) {
                    FileInputStream fIn = new FileInputStream(myFile);
                    BufferedInputStream bis = new BufferedInputStream(fIn);
                    _importer   = new Importer(bis);
            	}
        } catch (FileNotFoundException e) {
    	    mLogOutput.logStackTrace(e);
        } catch (IOException e) {
        	mLogOutput.logStackTrace(e);
        }
    }
        
    /**
     * Returns false when no exporter was set up or writing fails. The stream is closed either way.
     */
    public boolean exportData() {
    	boolean result = false;
        try {
        	if (_exporter!=null) {
        	    // The database path written here is what the Importer later checks before it
        	    // clears goals.
        	    _exporter.startDbExport(_db.getPath());
        	    String sql = "SELECT * FROM sqlite_master";
        	    Cursor cur = _db.rawQuery(sql, new String[0]);
        	    Log.d("db", "show tables, cur size " + cur.getCount());
        	    // On an empty cursor, position 0 already equals the count of 0, so the loop is
        	    // skipped. After the last row, moveToNext sets the position to the count, which
        	    // ends the loop.
        	    cur.moveToFirst();
        	    while (cur.getPosition() < cur.getCount()) {
        		    String tableName = cur.getString(cur.getColumnIndex("name"));
        		    // Skips the locale table that Android adds and SQLite's AUTOINCREMENT counter
        		    // table.
        		    if (!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence"))
        			    exportTable(tableName);
        		    cur.moveToNext();
        	    }
        	    cur.close();
        	    _exporter.endDbExport();
        	    _exporter.close();
        	    // Reached only once every table is written and the stream is closed without an
        	    // IOException.
        	    result = true;
        	}
        } catch (IOException e) {
        	mLogOutput.logStackTrace(e);
        	// Any IOException here comes from the exporter inside the guarded block, so _exporter
        	// is non-null at this point.
        	try {
        		_exporter.close();
        	} catch (IOException e2) {
        		mLogOutput.logStackTrace(e2);
        	}
        }
        
	    return result;
    }
    
    /**
     * Writes one table element, with a row element per record and a col element per column, named
     * after the column and holding its text value.
     */
    private void exportTable(String tableName) throws IOException {
    	_exporter.startTable(tableName);
     	String sql = "select * from " + tableName;
    	Cursor cur = _db.rawQuery(sql, new String[0]);
    	int numcols = cur.getColumnCount();
    	cur.moveToFirst();
    	while (cur.getPosition() < cur.getCount()) {
    		_exporter.startRow();
    		String name;
    		String val;
    		// Columns go out in the table's own order, and the Importer depends on it: within a
    		// row, goal and status must come before grade, and step must come before percent.
    		for (int idx = 0; idx < numcols; idx++) {
    			name = cur.getColumnName(idx);
    			val  = cur.getString(idx);
    			_exporter.addColumn(name, val);
    	    }
    		_exporter.endRow();
    		cur.moveToNext();
    	}
    	cur.close();
    	_exporter.endTable();
    }

    /**
     * Parse failures are only printed. A missing file imports nothing. The input stream is closed
     * after the parse, whether or not it succeeds.
     */
    public void importData() {
        if (_importer == null)
            return;
        try {
          
        	SAXParserFactory spf = SAXParserFactory.newInstance();
        	// The handler matches elements by localName, which only a namespace-aware parser fills.
        	spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // never resolve external entities referenced by the backup file
            xr.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // set the importer as the ContentHandler of the XMLReader
            xr.setContentHandler(_importer);
            // Parse the xml-data from the backup file.
            xr.parse(new InputSource(_importer._bis));
            
        } catch (FactoryConfigurationError e) {
        	e.printStackTrace();
        } catch (ParserConfigurationException e) {
        	e.printStackTrace();
        } catch (SAXException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
            try {
                _importer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * SAX handler that replays a backup into the database. startElement checks the header and the
     * table names and starts collecting text for each col. endElement stores each finished col
     * under its name attribute, creating a goal when grade arrives and a step when percent
     * arrives. Once isValidSavedDatabase turns false, all later elements are ignored.
     */
    class Importer extends DefaultHandler {
    	protected BufferedInputStream _bis;
        public Importer()  throws FileNotFoundException {
          this(new BufferedInputStream(_ctx.openFileInput(EXPORT_FILE_NAME)));
        }
        
        public Importer (BufferedInputStream bis) {
          _bis = bis;
          // Starts with room for MAX_GOALS (500) old-to-new pairs, filled in file order, and grows.
          mMapGoalId = new mapGoalId[MAX_GOALS];
          mapGoalIndex = 0;
        }
        
        public void close() throws IOException {
            if (_bis != null)
                _bis.close();
        }
      
        @Override
        public void startDocument() throws SAXException {
        }
    
        @Override
        public void endDocument() throws SAXException {
        	// When a check failed, resetGoals also runs here at the end of the parse, after any
        	// goals already imported before the rejection.
        	if (!isValidSavedDatabase)
        		_mDbHelper.resetGoals();
        }
    
        @Override
        public void startElement(String namespaceURI, String localName, 
                String qName, Attributes atts) throws SAXException {
        	if (isValidSavedDatabase) {
        	    // The first attribute is the name. A row has none, so elName becomes null there
        	    // until the next col sets it.
        	    elName = atts.getValue(0);
            	if (localName.equals("export-database")) {
            		// Existing goals are cleared only once the file's recorded database path is
            		// accepted: the old fixed folder, or the folder the app's database is in now.
            		if (elName.startsWith("/data/data/co.taltetor/databases")
            				|| elName.startsWith(new File(_mDbHelper.getPath()).getParent()))
            			_mDbHelper.resetGoals();
            		else
            			isValidSavedDatabase = false;
            	} else if (localName.equals("table")) {
                	// Any other table name stops the import, including one that exportData wrote
                	// from the same database.
                	if (!(elName.equals("goals")||
            	          elName.equals("paths")||
            	          elName.equals("filename"))) {
            		    isValidSavedDatabase = false;
            	    }   	
            	} else if (localName.equals("row")) {
                    // Clears the ids so that one row's values cannot carry into the next.
                    goalId_Old = null;
                    goalId_New = null;	
                } else if (localName.equals("col")) {
                	// Each col gets a new buffer, because characters may deliver its text in
                	// several chunks.
                	buff = new StringBuffer("");
                	buffering = true;
                }
        	}
        }
        
        @Override
        public void characters (char ch[], int start, int length) {
            if (buffering) {
        	    buff.append(ch,start,length);
	        }
        }
        
        @Override
        public void endElement(String namespaceURI, String localName,
                String qName) throws SAXException {
        	if (isValidSavedDatabase) {
        	    if (localName.equals("col")) {
        	    	String content = buff.toString();
        		    buffering = false;
        		
        		    // goal_id always overwrites, while _id fills in only when the id is still
        		    // empty. So a row holding both keeps goal_id whatever the column order, and a
        		    // row with only _id uses that.
        		    if (elName.equals("goal_id")){
        			    goalId_Old = new Long(content);
        		    }
        		    else if (elName.equals("_id")) {
        			     if (goalId_Old==null)
        			    	goalId_Old = new Long(content);
        		    }
        		    else if (elName.equals("goal")) {
        			    goal = content;
        		    }	   
        		    else if (elName.equals("status")) {
        			    status = content;
        		    }
        		    else if (elName.equals("grade")) {
        			    // Grade closes a goal row, and createGoal uses the goal and status from
        			    // earlier cols of the same row. On failure the method returns before it
        			    // records a mapping, so that goal's steps find no match.
        			    grade = content;
        			    try {
        			    	goalId_New = _mDbHelper.createGoal(goal, status, grade);
        			    } catch (Exception e) {
        			    	mLogOutput.logStackTrace(e);
        			    	return;
        			    }
        		        // The array doubles when full: for example, the 501st goal grows it from
        		        // 500 slots to 1000.
        		        if (mapGoalIndex == mMapGoalId.length)
        		        	mMapGoalId = java.util.Arrays.copyOf(mMapGoalId, 2 * mapGoalIndex);
        		        mMapGoalId[mapGoalIndex] =  
        		        	               new mapGoalId(goalId_Old, goalId_New);
        		        mapGoalIndex++;
        		    }
        		    else if (elName.equals("step")) {
        			    step = content;
        		    }
        		    else if (elName.equals("percent")) {
        			    // Percent closes a step row, and the step is created under the new id of
        			    // the row's old goal id.
        			    percent = content;
        	            //   find new goal_id matching old goal_id
        			    for (int i=0; i<mMapGoalId.length; i++) {
        			    	// Pairs are filled in order, so an empty slot means no goal with that
        			    	// old id was imported, and the step is skipped. Steps therefore load
        			    	// only if their goal's row came earlier in the file.
        			    	if (mMapGoalId[i]==null)
        			    		return;
        				    if (mMapGoalId[i]._oldId.longValue()==goalId_Old.longValue()) {
        	      			    goalId_New = mMapGoalId[i]._newId;
        	      		    	break;
        				    }      			
        			    }
        			    try {
        	      		    _mDbHelper.createStep(goalId_New, step, percent);
        			    } catch (Exception e) {
        			    	mLogOutput.logStackTrace(e);
        			    	return;
        			    }
        		    }   
        	    }
                
        	}
        }
        
        /**
         * Pairs an id from the backup with the id that createGoal returned for it.
         */
        private class mapGoalId {
        	protected Long _oldId; 
        	protected Long _newId;
        	   public mapGoalId(Long oldId, Long newId) {
        		       this._oldId = oldId;
        		       this._newId = newId;
        	   }
        }
        	        
        /**
         * Name attribute of the most recent element, which endElement uses to tell which column
         * just closed.
         */
        private String elName;
        private String goal;
        private String status;
        private String grade;
        private String step;
        private String percent;
        private Long   goalId_Old;
        private Long   goalId_New;
        private StringBuffer buff = null;
        private boolean buffering = false; 
        private mapGoalId[] mMapGoalId;
        private int mapGoalIndex;
        private final int MAX_GOALS = 500;
        /**
         * A rejected path or table name clears it, and it never turns true again for this
         * Importer.
         */
        private boolean isValidSavedDatabase=true;
    }
    
    /**
     * Writes the backup as hand-built XML, converting each fragment with the platform's default
     * charset and writing it straight to the buffered stream.
     */
    class Exporter  {
        public Exporter() throws FileNotFoundException {
            this(new BufferedOutputStream(_ctx.openFileOutput(EXPORT_FILE_NAME,
            		Context.MODE_WORLD_READABLE)));
        }
        
        public Exporter (BufferedOutputStream bos) {
          _bos = bos;
        }
        
        public void close() throws IOException {
            if (_bos != null)
                _bos.close();
        }
        
        public void startDbExport(String dbName) throws IOException {
            // For example, dbName "/x/goals.db" writes <export-database name='/x/goals.db'>.
            String stg = START_DB + dbName + CLOSING_WITH_TICK;
            _bos.write(stg.getBytes());
        }
      
        public void endDbExport() throws IOException {
            _bos.write(END_DB.getBytes());
        }
        
        public void startTable(String tableName) throws IOException {
            String stg = START_TABLE + tableName + CLOSING_WITH_TICK;
            _bos.write(stg.getBytes());
        }
      
        public void endTable() throws IOException {
            _bos.write(END_TABLE.getBytes());
        }
      
        public void startRow() throws IOException {
            _bos.write(START_ROW.getBytes());
        }
      
        public void endRow() throws IOException {
            _bos.write(END_ROW.getBytes());
        }
      
        public void addColumn(String name, String val) throws IOException {
            // Only the value is escaped, not the name. addColumn("goal", "a<b") writes <col
            // name='goal'>a&lt;b</col>.
            String stg = START_COL + name + CLOSING_WITH_TICK + escape(val) + END_COL;
            _bos.write(stg.getBytes());
        }

        // escape markup characters so user text keeps the export well-formed
        private String escape(String text) {
            if (text == null)
                return null;
            // & must be replaced first, or the & in &lt; and &gt; would be escaped again. "a<b&c"
            // becomes "a&lt;b&amp;c".
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
      
        private BufferedOutputStream _bos;
      
        /**
         * Attribute values are enclosed in single quotes, and CLOSING_WITH_TICK ends them together
         * with the start tag.
         */
        private static final String START_DB         = "<export-database name='";
        private static final String START_TABLE      = "<table name='";
        private static final String START_ROW        = "<row>";
        private static final String START_COL        = "<col name='"; 
        private static final String END_DB           = "</export-database>";
        private static final String END_TABLE        = "</table>";
        private static final String END_ROW          = "</row>";
        private static final String END_COL          = "</col>";
        private static final String CLOSING_WITH_TICK = "'>";
    }
}
