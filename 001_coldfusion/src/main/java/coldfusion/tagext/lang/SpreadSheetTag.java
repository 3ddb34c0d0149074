/*
 * Implements the cfspreadsheet tag and defines the exception types used for spreadsheet errors.
 * The container sets attributes through the setters, then calls doStartTag. doStartTag checks the
 * feature gate and the autosize value, then passes the stored fields either to the Excel service's
 * read or to its write, where update is write with the update flag set. setSrc and setFileName
 * resolve their path against this.pageContext when the setter runs, not later in doStartTag.
 * release puts every attribute field it touches back to its starting value so the instance can
 * serve another tag. Each nested exception extends ApplicationException and keeps its details
 * (names, values, row or column numbers, or a wrapped cause) in public fields.
 */
package coldfusion.tagext.lang;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

public class SpreadSheetTag extends GenericTag {
   /**
    * One permission object shared by all instances and returned by getPermission.
    */
   private static final GenericTagPermission tp = new GenericTagPermission("cfspreadsheet");
   private String src;
   private String query = null;
   private String action;
   private String rows;
   private String columns;
   private String columnnames;
   /**
    * The starting value, and the value release restores, is -1; read receives it unchanged when no
    * header row is set.
    */
   private int headerrow = -1;
   /**
    * Holds the 1-based number from setSheet, or 1 by default; doStartTag turns it 0-based before
    * either service call.
    */
   private int sheet = 1;
   private String sheetname;
   private String name;
   private String format;
   private String filename;
   private String password;
   /**
    * Private with no setter in this class, so read always receives 0 here.
    */
   private int maxcolcount = 0;
   private boolean overWrite;
   /**
    * Set only by doStartTag when the action is "update"; it sends control into the write branch
    * and makes isOverWrite return true.
    */
   private boolean update = false;
   private boolean excludeHeaderRow = false;
   /**
    * Becomes true when setSheetName runs or setSheet gets a positive number; read receives it
    * together with the sheet index and name.
    */
   private boolean sheetNoProvided = false;
   /**
    * May hold a boolean, a boolean-like value or an Array; doStartTag rejects anything else that
    * is not null. release restores the default of true.
    */
   private Object autosize = true;
   private static final String linesep = System.getProperty("line.separator");

   /**
    * Expects action to have been set, because it is compared with equalsIgnoreCase before anything
    * else reads it.
    */
   public int doStartTag() {
      this.onTagStart();
      // Converts to the 0-based index the service receives. For example, sheet="3" is passed as 2,
      // and the default 1 is passed as 0. Each call decrements again, so the value is correct only
      // because release resets it to 1 between uses.
      this.sheet--;
      // Runs the spreadsheet feature gate under this tag's name before any file work or
      // validation.
      FeatureRouter.getInstance().allowFeature(EFRConstants.spreadsheet_support.intValue(), this.tagNameFromClass(), null);
      // A null autosize is allowed. Otherwise the value must be an Array or something
      // CFPage.IsBoolean accepts, such as true or "yes"; a value such as "abc" throws
      // ExcelInvalidAutosizeException before the service is called.
      if (this.autosize != null
    		  && (this.autosize instanceof Array == false)
              && (CFPage.IsBoolean(this.autosize) == false)) {
              throw new ExcelInvalidAutosizeException();
      }
      // This check must come before the branch below, because the write call needs the update flag
      // it sets.
      if (this.action.equalsIgnoreCase("update")) {
         this.update = true;
      }

      // The sheetname, the 0-based sheet index and sheetNoProvided are all passed to read, so the
      // service receives both ways of picking a sheet.
      if (this.action.equalsIgnoreCase("read")) {
         ServiceFactory.getExcelService().read(this.pageContext, this.query, this.format, this.name, this.src, this.headerrow, this.columnnames, this.columns, this.sheet, this.maxcolcount, this.excludeHeaderRow, this.rows, this.sheetname, this.sheetNoProvided, this.password);
      } else if (this.action.equalsIgnoreCase("write") || this.update) {
         // Receives the overWrite field directly rather than isOverWrite(); update mode is passed
         // as its own argument.
         ServiceFactory.getExcelService().write(this.pageContext, this.filename, this.sheetname, this.name, this.format, this.query, this.update, this.password, this.autosize, this.overWrite, this.sheet);
      }

      // Runs only when the service call returns normally, because an exception thrown by read or
      // write skips this line.
      this.onTagEnd();
      // The tag body, if any, is never evaluated.
      return SKIP_BODY;
   }

   public void setExcludeHeaderRow(boolean excludeHeaderRow) {
      this.excludeHeaderRow = excludeHeaderRow;
   }

   public void setFileName(String filename) {
      // Stores the full path resolved through the page context when the setter runs. Unlike
      // setSrc, it does not check that the file exists, since write may create it.
      this.filename = Utils.getFileFullPath(filename, this.pageContext, true);
   }

   public void setAction(String action) {
      this.action = action;
   }

   public void setColumns(String columns) {
      this.columns = columns;
   }

   public void setHeaderRow(int headerrow) {
      this.headerrow = headerrow;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setFormat(String format) {
      this.format = format;
   }

   public void setSheetName(String sheetname) {
      this.sheetname = sheetname;
      // Naming a sheet also counts as giving one, so read receives sheetNoProvided as true even
      // when setSheet was never called.
      this.sheetNoProvided = true;
   }

   public void setColumnNames(String columnnames) {
      this.columnnames = columnnames;
   }

   public void setQuery(String query) {
      this.query = query;
   }

   public void setRows(String rows) {
      this.rows = rows;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public boolean isOverWrite() {
      // In update mode this reports true whatever the overWrite attribute says.
      return this.update ? true : this.overWrite;
   }

   public void setOverWrite(boolean o) {
      this.overWrite = o;
   }

   public void setSheet(int sheet) {
      // A positive number is kept and flagged as given. Zero or a negative number falls back to
      // sheet 1 with the flag cleared. For example, setSheet(0) leaves sheet at 1, and doStartTag
      // then passes 0.
      if (sheet > 0) {
         this.sheet = sheet;
         this.sheetNoProvided = true;
      } else {
         this.sheet = 1;
         this.sheetNoProvided = false;
      }
   }

   public void setSrc(String src) {
      // Stores the resolved path from verifyFile rather than the raw attribute. The checked
      // FileNotFoundException is wrapped in ExcelTagException so the setter can throw it without
      // declaring it.
      try {
         src = this.verifyFile(src);
         this.src = src;
      } catch (FileNotFoundException e) {
         throw new ExcelTagException(e);
      }
   }

   /**
    * Rejects a name that is empty or only whitespace before resolving it. Otherwise it resolves
    * the full path through the page context, looks it up through VFSFileFactory, and returns the
    * resolved path only if that file exists. In every failing case the exception message is the
    * name it was checking.
    */
   private String verifyFile(String filename) throws FileNotFoundException {
      if (filename.trim().length() == 0) {
         throw new FileNotFoundException(filename);
      } else {
         filename = Utils.getFileFullPath(filename, this.pageContext, true);
         File file = VFSFileFactory.getFileObject(filename);
         if (file.exists()) {
            return filename;
         } else {
            throw new FileNotFoundException(filename);
         }
      }
   }

   /**
    * Supplies the shared cfspreadsheet permission to GenericTag.
    */
   protected Permission getPermission() {
      return tp;
   }

/**
 * Takes an untyped value; it is checked only later, in doStartTag.
 */
public void setAutosize(Object af) {
	this.autosize = af;
}

	/**
	 * Resets each field to its initial value: sheet to 1, headerrow to -1, autosize to true and
	 * the flags to false. This keeps values from one use out of the next. super.release() runs
	 * last.
	 */
	public void release() {
		this.src = null;
		this.query = null;
		this.action = null;
		this.rows = null;
		this.columns = null;
		this.sheet = 1;
		this.columnnames = null;
		this.headerrow = -1;
		this.sheetname = null;
		this.name = null;
		this.format = null;
		this.filename = null;
		this.update = false;
		this.overWrite = false;
		this.password = null;
		this.excludeHeaderRow = false;
		this.sheetNoProvided = false;
		this.autosize = true;

		super.release();
   }

   /**
    * Records the name of the operation that was being processed when the failure happened.
    */
   public static class ExcelInvalidOperationWhileProcessingException extends ApplicationException {
      public String operation;

      public ExcelInvalidOperationWhileProcessingException(String operation) {
         this.operation = operation;
      }
   }

   /**
    * Thrown by doStartTag when autosize is neither null, an Array nor a boolean-like value; it
    * carries no fields.
    */
   public static class ExcelInvalidAutosizeException extends ApplicationException {
   }

   public static class ExcelInvalidSheetNameException extends ApplicationException {
      public String sheetname;

      public ExcelInvalidSheetNameException(String sheetname) {
         this.sheetname = sheetname;
      }
   }

   /**
    * Carries the sheet name the same way as ExcelInvalidSheetNameException, as a separate type so
    * it can be reported on its own.
    */
   public static class ExcelInvalidSheetNameException2 extends ApplicationException {
      public String sheetname;

   public ExcelInvalidSheetNameException2(String sheetname) {
	   this.sheetname = sheetname;
   }
}


   public static class ExcelInvalidHeaderRowException extends ApplicationException {
      public int rownum;

      public ExcelInvalidHeaderRowException(int rownum) {
         this.rownum = rownum;
      }
   }

   public static class ExcelInvalidSheetNumberException extends ApplicationException {
      public int sheetnum;

      public ExcelInvalidSheetNumberException(int sheetnum) {
         this.sheetnum = sheetnum;
      }
   }

   /**
    * The constructor takes the action first and the missing attribute second, which is the reverse
    * of the field order.
    */
   public static class ExcelMissingAttributeException extends ApplicationException {
      public String attribute;
      public String action;

      public ExcelMissingAttributeException(String action, String attribute) {
         this.attribute = attribute;
         this.action = action;
      }
   }

   /**
    * The constructor takes the rejected value first and the attribute name second.
    */
   public static class ExcelIllegalValueException extends ApplicationException {
      public String value;
      public String attribute;

      public ExcelIllegalValueException(String value, String attribute) {
         this.value = value;
         this.attribute = attribute;
      }
   }

   public static class ExcelInvalidAddressException extends ApplicationException {
      public String address;
      public String type;

      public ExcelInvalidAddressException(String address, String type) {
         this.address = address;
         this.type = type;
      }
   }

   public static class ExcelClearCellException extends ApplicationException {
   }

   /**
    * Names the key given and the dependentKey whose combination with it is not valid.
    */
   public static class ExcelInvalidKeyCombinationException extends ApplicationException {
      public String key;
      public String dependentKey;

      public ExcelInvalidKeyCombinationException(String key, String dependentKey) {
         this.key = key;
         this.dependentKey = dependentKey;
      }
   }

   public static class InvalidKeyForOperationException extends ApplicationException {
      public String key;
      public String operation;

      public InvalidKeyForOperationException(String key, String operation) {
         this.key = key;
         this.operation = operation;
      }
   }

   /**
    * Keeps the parameter, its rejected value and the allowed values as text for the error message.
    */
   public static class InvalidParameterValueException extends ApplicationException {
      public String parameter;
      public String value;
      public String allowedValues;

      public InvalidParameterValueException(String parameter, String value, String allowedValues) {
         this.parameter = parameter;
         this.value = value;
         this.allowedValues = allowedValues;
      }
   }

   public static class InvalidKeyFormatOperationException extends ApplicationException {
      public String key;
      public String format;
      public String operation;

      public InvalidKeyFormatOperationException(String key, String format, String operation) {
         this.key = key;
         this.format = format;
         this.operation = operation;
      }
   }

   /**
    * Records the absent key together with the key and value that made it required, and the
    * operation.
    */
   public static class KeyAbsentForSpecificKeyValuePairException extends ApplicationException {
      public String absentKey;
      public String key;
      public Object value;
      public String operation;

      public KeyAbsentForSpecificKeyValuePairException(String absentKey, String key, Object value, String operation) {
         this.absentKey = absentKey;
         this.key = key;
         this.value = value;
         this.operation = operation;
      }
   }

   public static class ExcelInvalidVariableException extends ApplicationException {
      public String name;

      public ExcelInvalidVariableException(String name) {
         this.name = name;
      }
   }

   public static class ExcelSetHeaderFooterImageException extends ApplicationException {
   }

   public static class FileAlreadyExistsException extends ApplicationException {
      public String file;

      public FileAlreadyExistsException(String file) {
         this.file = file;
      }
   }

   /**
    * Wraps the FileNotFoundException from setSrc, keeping the failing name as its cause.
    */
   public static class ExcelTagException extends ApplicationException {
      public ExcelTagException(Throwable ex) {
         super(ex);
      }
   }

   public static class ExcelReadException extends ApplicationException {
      public ExcelReadException(Throwable t) {
         super(t);
      }
   }

   public static class ExcelProcessingException extends ApplicationException {
      public ExcelProcessingException(Throwable t) {
         super(t);
      }
   }

   public static class InvalidValueException extends ApplicationException {
      public String value;
      public String format;

      public InvalidValueException(String value, String format) {
         this.value = value;
         this.format = format;
      }
   }

   public static class InvalidDataException extends ApplicationException {
   }

   public static class InvalidValueForValidationTypeException extends ApplicationException {
      public String value;
      public String key;
      public String validationType;
      public String exampleString;

      public InvalidValueForValidationTypeException(String key, String value, String validationType, String example) {
         this.key = key;
         this.value = value;
         this.validationType = validationType;
         this.exampleString = example;
      }
   }

   public static class DataValidationInvalidRegionException extends ApplicationException {
      public String key;

      public DataValidationInvalidRegionException(String key) {
         this.key = key;
      }
   }

   public static class DataValidationIncorrectOperatorException extends ApplicationException {
      public String operator;

      public DataValidationIncorrectOperatorException(String operator) {
         this.operator = operator;
      }
   }

   /**
    * Stores value.toString(), so the field holds text whatever object was passed; a null argument
    * throws NullPointerException from this call.
    */
   public static class DataValidationNonListValueException extends ApplicationException {
      public String value;

      public DataValidationNonListValueException(Object value) {
         this.value = value.toString();
      }
   }

   public static class EmptyListNotAllowedException extends ApplicationException {
      public String key;

      public EmptyListNotAllowedException(String key) {
         this.key = key;
      }
   }

   public static class InvalidInputException extends ApplicationException {
   }

   public static class ExcelInvalidCellValue extends ApplicationException {
   }

   public static class ExcelInvalidArgumentException extends ApplicationException {
      public int cellnum;

      public ExcelInvalidArgumentException(int cellnum) {
         this.cellnum = cellnum;
      }
   }

   public static class ExcelInvalidArgumentRowException extends ApplicationException {
      public ExcelInvalidArgumentRowException(Throwable e) {
         super(e);
      }
   }

   public static class InvalidColumnSpecifiedException extends ApplicationException {
      public int column;

      public InvalidColumnSpecifiedException(int column) {
         this.column = column;
      }
   }

   public static class InvalidRowSpecifiedException extends ApplicationException {
      public int row;

      public InvalidRowSpecifiedException(int row) {
         this.row = row;
      }
   }

   public static class ExcelLockedSheetException extends ApplicationException {
   }

   public static class ExcelInvalidSheetException extends ApplicationException {
      public int sheetno;

      public ExcelInvalidSheetException(int sheetno) {
         this.sheetno = sheetno;
      }
   }

   public static class InvalidRangeException extends ApplicationException {
      public String range;

      public InvalidRangeException(String range) {
         this.range = range;
      }
   }

   public static class SpreadsheetInvalidHeight extends ApplicationException {
      public float height;

      public SpreadsheetInvalidHeight(float height) {
         this.height = height;
      }
   }

   public static class SpreadsheetInvalidWidth extends ApplicationException {
      public int width;

      public SpreadsheetInvalidWidth(int width) {
         this.width = width;
      }
   }

   public static class SpreadsheetInvalidRowException extends ApplicationException {
      public int row;

      public SpreadsheetInvalidRowException(int row) {
         this.row = row;
      }
   }

   /**
    * Holds the split column value given and the leftmost column it was checked against.
    */
   public static class FreezePaneInvalidColSplitParameter extends ApplicationException {
      public int leftcol;
      public int col;

      public FreezePaneInvalidColSplitParameter(int leftcol, int col) {
         this.leftcol = leftcol;
         this.col = col;
      }
   }

   public static class InvalidStartColumnParameterException extends ApplicationException {
      public int startColumn;
      public int endColumn;

      public InvalidStartColumnParameterException(int startColumn, int endColumn) {
         this.startColumn = startColumn;
         this.endColumn = endColumn;
      }
   }

   /**
    * The constructor takes both parameters first and both values second, but stores them as two
    * name/value pairs.
    */
   public static class InvalidParameterCombinationException extends ApplicationException {
      public String firstParam;
      public String firstValue;
      public String secondParam;
      public String secondValue;

      /**
       * Takes firstParam, firstValue, secondParam and secondValue, in that order.
       */
      public InvalidParameterCombinationException(String firstParam, String firstValue, String secondParam, String secondValue) {
         this.firstParam = firstParam;
         this.secondParam = secondParam;
         this.firstValue = firstValue;
         this.secondValue = secondValue;
      }
   }

   public static class InvalidStartRowParameterException extends ApplicationException {
      public int startRow;
      public int endRow;

      public InvalidStartRowParameterException(int startRow, int endRow) {
         this.startRow = startRow;
         this.endRow = endRow;
      }
   }

   /**
    * Holds the split row value given and the top row it was checked against.
    */
   public static class FreezePaneInvalidRowSplitParameter extends ApplicationException {
      public int toprow;
      public int row;

      public FreezePaneInvalidRowSplitParameter(int toprow, int row) {
         this.toprow = toprow;
         this.row = row;
      }
   }

   public static class SpreadSheetLastSheetException extends ApplicationException {
   }

   public static class SpreadSheetInvalidSheetNameException extends ApplicationException {
      public String name;

      public SpreadSheetInvalidSheetNameException(String name) {
         this.name = name;
      }
   }

   public static class SpreadSheetInvalidSheetNumberException extends ApplicationException {
      public int sheetNumber;

      public SpreadSheetInvalidSheetNumberException(int sheetNum) {
         this.sheetNumber = sheetNum;
      }
   }

   /**
    * Holds the from and to positions of a merge range that was rejected.
    */
   public static class MergeCellsInvalidValueException extends ApplicationException {
      public int from;
      public int to;

      public MergeCellsInvalidValueException(int from, int to) {
         this.from = from;
         this.to = to;
      }
   }

   public static class SpreadSheetFunctionException extends ApplicationException {
      public String function;

      /**
       * Passes the cause to ApplicationException and records which spreadsheet function failed.
       */
      public SpreadSheetFunctionException(String function, Throwable ex) {
         super(ex);
         this.function = function;
      }
   }

   public static class UnSupportedPictureTypeException extends ApplicationException {
      public String name;

   public UnSupportedPictureTypeException(String name) {
      this.name = name;
   }
}


    public static class ExcelInvalidDatatypeColNumberException extends ApplicationException {
        public String col;
        public ExcelInvalidDatatypeColNumberException(String col) {
            this.col = col;
        }
    }

    /**
     * Maps each datatype name to an integer code. Only its key set is read in this class, to build
     * the list of names for ExcelInvalidDatatypeException.
     */
    private static Map<String, Integer> DATATYPESTRINGMAPPER = new HashMap<>();
    private static String STRINGDATATYPE = "STRING";
    private static String DATEDATATYPE = "DATE";
    private static String NUMERICDATATYPE = "NUMERIC";

    static {
        DATATYPESTRINGMAPPER.put(NUMERICDATATYPE, 2);
        DATATYPESTRINGMAPPER.put(STRINGDATATYPE, -1);
        DATATYPESTRINGMAPPER.put(DATEDATATYPE, 91);
    }

    public static class ExcelInvalidDatatypeException extends ApplicationException {
        public String dt;
        public String values = "";

        /**
         * Joins the map keys with commas and then removes the last comma. For example, three keys
         * give "A,B,C" in HashMap iteration order, which is not fixed. The substring call needs
         * the map to be non-empty, because an empty map would give substring(0, -1).
         */
        public ExcelInvalidDatatypeException(String dt) {
            this.dt = dt;
            for (String type : DATATYPESTRINGMAPPER.keySet()) {
                values += type + ",";
            }
            values = values.substring(0, values.length() - 1);
        }
    }

    public static class ExcelInvalidDatatypevalueException extends ApplicationException {
        public String dt;
        public String values = "";

        /**
         * Sets only dt; values stays empty.
         */
        public ExcelInvalidDatatypevalueException(String dt) {
            this.dt = dt;
        }
    }

    public static class ExcelInvalidDatatypeTypeException extends ApplicationException {
    }

    public static class ExcelNoColumnDatatypeException extends ApplicationException {
        public String dt;
        public String values = "";

        /**
         * Sets only dt; values stays empty.
         */
        public ExcelNoColumnDatatypeException(String dt) {
            this.dt = dt;
        }
    }

    /**
     * Holds the rejected breaks value as text.
     */
    public static class ExcelInvalidBreaksException extends ApplicationException
    {
        public String val;

        public ExcelInvalidBreaksException(String val)
        {
            this.val = val;
        }
    }

    /**
     * Holds the rejected range number value as text.
     */
    public static class ExcelInvalidDatatypeRangeNumberException extends ApplicationException
    {
        public String val;

        public ExcelInvalidDatatypeRangeNumberException(String val)
        {
            this.val = val;
        }
    }

	public static class InvalidExcelFormatException extends ApplicationException {
	}

	public static class InvalidExcelFormatForMethodException extends ApplicationException {
		public String methodName;
	
		public InvalidExcelFormatForMethodException(String methodName) {
			this.methodName = methodName;
		}
	}

	/**
	 * Holds the format the method is allowed with.
	 */
	public static class MethodInvalidForFormatException extends ApplicationException {
		public String allowedFormat;
	
		public MethodInvalidForFormatException(String allowedFormat) {
			this.allowedFormat = allowedFormat;
		}
	}
	
	public static class MethodNotImplementedForStreamingSheetException extends ApplicationException {
		public String methodName;
		public String format;
		
		/**
		 * Sets only methodName; format stays null.
		 */
		public MethodNotImplementedForStreamingSheetException(String methodName) {
			this.methodName = methodName;
		}
	}
	
   public static class ExcelInvalidColumnSpecifiedException extends ApplicationException {
   }

   public static class ExcelInvalidRowSpecifiedException extends ApplicationException {
   }

   public static class ExcelProcessException extends ApplicationException {
      public String action;

      /**
       * Records which action failed together with the cause.
       */
      public ExcelProcessException(String action, Throwable ex) {
         super(ex);
         this.action = action;
      }
   }

/**
 * The three CSV exceptions only wrap a cause, for write, read and general processing failures.
 */
public static class CSVWriteException extends ApplicationException {
	public CSVWriteException(Throwable e) {
		super(e);
	}
}

public static class CSVReadException extends ApplicationException {
	public CSVReadException(Throwable e) {
		super(e);
	}
}

public static class CSVProcessingException extends ApplicationException {
	public CSVProcessingException(Throwable e) {
		super(e);
	}
}
}
