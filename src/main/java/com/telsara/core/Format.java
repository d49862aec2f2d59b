/*
 * Defines the string keys that other code passes around to look up error messages and labels,
 * instead of holding the text itself. Each key is a colon, a marker character, the key name, and
 * then one colon-separated type suffix per argument, in argument order. A key with no suffix takes
 * no arguments. The class has no state and no methods. Every field is a compile-time constant
 * String, so Java inlines its value into each class that uses it, and changing a value means
 * recompiling those users.
 */
package com.telsara.core;

/**
 * Format holds the message keys used to generate error messages and labels on the client side. Each key
 * starts with a : and the argument types follow as :-separated suffixes, for example:<br>
 *
 * :$ string argument<br>
 * :N numeric argument<br>
 * :D date argument<br>
 * :T time argument<br>
 * :P period argument<br>
 *
 */
public class Format
{
	/**
	 * No suffix, so this key is resolved with no arguments. Most keys use % as the marker after
	 * the leading colon.
	 */
	public static final String MESSAGE_NOT_FOUND	= ":%CORE_MESSAGE_NOT_FOUND";

	/**
	 * These two keys use s rather than % as the marker character, so code that checks the marker
	 * will see them apart from the rest.
	 */
	public static final String MISSING_ARG		= ":sCORE_MISSING_ARG";
	public static final String INVALID_ARG		= ":sCORE_INVALID_ARG";
	public static final String UNDEF_MESSAGE	= ":%CORE_UNDEF_MESSAGE";

	/**
	 * A single :N suffix means one numeric argument.
	 */
	public static final String NUM_NEGATIVE		= ":%CORE_NUM_NEGATIVE:N";
  
  public static final String COMPAREARG_BAD   = ":%CORE_COMPAREARG_BAD";

	public static final String FORMATARG_BAD		= ":%CORE_FORMATARG_BAD";
	public static final String VALIDATION_FAILED	= ":%CORE_VALIDATION_FAILED";

	public static final String NUM_BAD_STRING		= ":%CORE_NUM_BAD_STRING:$";
	public static final String NUM_DP_NOT_ALLOWED	= ":%CORE_NUM_DP_NOT_ALLOWED:$";
	/**
	 * Two :N suffixes mean two numeric arguments, passed in suffix order: first the one for the
	 * first :N, then the one for the second.
	 */
	public static final String NUM_ROUNDING			= ":%CORE_NUM_ROUNDING:N:N";

	public static final String OON_BAD_ARG		= ":%CORE_OON_BAD_ARG:$";
	/**
	 * OON_BAD_STR and OON_BAD_VALUE name the same key, CORE_OON_BAD_VALUE. They differ only in the
	 * argument type, :$ against :O, so one message text is reached with either kind of argument.
	 */
	public static final String OON_BAD_STR			= ":%CORE_OON_BAD_VALUE:$";
	public static final String OON_BAD_VALUE		= ":%CORE_OON_BAD_VALUE:O";

	public static final String STR_INV_CHAR		= ":%CORE_STR_INV_CHAR:$";
	public static final String STR_INV_CHAR_CASE = ":%CORE_STR_INV_CHAR_CASE:$";
	public static final String CHAR_NOT_MULTILINE = ":%CORE_CHAR_NOT_MULTILINE:$";

	/**
	 * Labels rather than errors, taking no arguments.
	 */
	public static final String BOOL_TRUE			= ":%CORE_BOOL_TRUE";
	public static final String BOOL_FALSE			= ":%CORE_BOOL_FALSE";
	public static final String BOOL_BAD_STRING	= ":%CORE_BOOL_BAD_STRING:$";
  
  /**
   * Separator labels with no arguments, kept apart from the date and time keys that take
   * arguments.
   */
  public static final String DATE_SEP         = ":%CORE_DATE_SEP";
  public static final String TIME_SEP         = ":%CORE_TIME_SEP";

	/**
	 * INV_TERM (:t) and INVALID_TERM (:$) share the key name CORE_INV_TERM. EMSG_INV_TERM further
	 * down points to a different key, CORE_INVALID_TERM.
	 */
	public static final String INV_TERM  = ":%CORE_INV_TERM:t";
  public static final String INVALID_NAME_VALUE   = ":%CORE_INV_NAME_VALUE:$";
  public static final String INVALID_NAME_VALUES  = ":%CORE_INV_NAME_VALUES:$";
  public static final String INVALID_TERM         = ":%CORE_INV_TERM:$";

	/**
	 * Same key name twice, once with a string argument and once with a date argument.
	 */
	public static final String INV_SOFT_DATE	= ":%CORE_INV_SOFT_DATE:$";
	public static final String INVALID_SOFT_DATE	= ":%CORE_INV_SOFT_DATE:D";

	/**
	 * The constant names keep the CORE_ prefix of their keys. The first three take no arguments.
	 */
	public static final String CORE_ERROR_OCCURED_UNMARSHALL = ":%CORE_ERROR_OCCURED_UNMARSHALL";
	public static final String CORE_ERROR_OCCURED_MARSHALL = ":%CORE_ERROR_OCCURED_MARSHALL";
	public static final String CORE_UNEXPECTED_ERROR_REQUEST = ":%CORE_UNEXPECTED_ERROR_REQUEST";
	public static final String CORE_COMMANDLINE_OPT_INVALID = ":%CORE_COMMANDLINE_OPT_INVALID:$";
	public static final String CORE_ERROR_OCCURED_FILE_TOUCH = ":%CORE_ERROR_OCCURED_FILE_TOUCH:$";
	public static final String WRAPPED_EXCEPTION = ":%CORE_WRAPPED_EXCEPTION:$";
	public static final String WRAPPED_EXCEPTION_OF_CLASS = ":%CORE_WRAPPED_EXCEPTION_OF_CLASS:$";
	public static final String EMAIL_ADDRESS_INVALID = ":%CORE_EMAIL_ADDRESS_INVALID:$";
  
  /**
   * From here on, each number limit takes one numeric argument: the limit that was broken.
   */
  public static final String EMSG_MIN_NUMBER  = ":%CORE_MIN_NUMBER:N";
  public static final String EMSG_MAX_NUMBER  = ":%CORE_MAX_NUMBER:N";
  public static final String EMSG_DP_NUMBER   = ":%CORE_DP_NUMBER:N";  
  public static final String EMSG_MAX_SIG_DIGITS = ":%CORE_MAX_SIG_DIGITS:N";
  public static final String EMSG_INV_STR     = ":%CORE_INV_STR:$";
  public static final String EMSG_INV_PASSWORD = ":%CORE_INV_PASSWORD";
  public static final String EMSG_INV_INET    = ":%CORE_INV_INET";
  /**
   * EMSG_INV_DATE/EMSG_INVALID_DATE, EMSG_INV_TIME/EMSG_INVALID_TIME and
   * EMSG_INVALID_PERIOD/EMSG_INV_PERIOD each share one key name. One of each pair takes a typed
   * argument (:D, :T or :P) and the other takes a string (:$).
   */
  public static final String EMSG_INV_DATE    = ":%CORE_INV_DATE:D";
  public static final String EMSG_INVALID_DATE = ":%CORE_INV_DATE:$";
  public static final String EMSG_INV_TIME    = ":%CORE_INV_TIME:T";
  public static final String EMSG_INVALID_TIME = ":%CORE_INV_TIME:$";
  public static final String EMSG_INV_TERM    = ":%CORE_INVALID_TERM";
  public static final String EMSG_INVALID_PERIOD = ":%CORE_INVALID_PERIOD:$";
  public static final String EMSG_INV_PERIOD  = ":%CORE_INVALID_PERIOD:P";
  public static final String EMSG_INV_ACCODE  = ":%CORE_INV_ACCODE:$";
  public static final String EMSG_INV_ELM_CODE  = ":%CORE_INV_ELM_CODE:$";
  public static final String EMSG_INV_DEST_CODE  = ":%CORE_INV_DEST_CODE:$";
  public static final String EMSG_VAL_REQUIRED  = ":%CORE_VAL_REQUIRED";
  public static final String EMSG_NO_LEADING_SPC = ":%CORE_NO_LEADING_SPC";

	/**
	 * Full month-name labels. Their keys are taken here, so the short forms below need keys of
	 * their own.
	 */
	public static final String SLAB_JANUARY		= ":%CORE_JANUARY";
	public static final String SLAB_FEBRUARY		= ":%CORE_FEBRUARY";
	public static final String SLAB_MARCH			= ":%CORE_MARCH";
	public static final String SLAB_APRIL			= ":%CORE_APRIL";
	public static final String SLAB_MAY			= ":%CORE_MAY";
	public static final String SLAB_JUNE			= ":%CORE_JUNE";
	public static final String SLAB_JULY			= ":%CORE_JULY";
	public static final String SLAB_AUGUST		= ":%CORE_AUGUST";
	public static final String SLAB_SEPTEMBER		= ":%CORE_SEPTEMBER";
	public static final String SLAB_OCTOBER		= ":%CORE_OCTOBER";
	public static final String SLAB_NOVEMBER		= ":%CORE_NOVEMBER";
	public static final String SLAB_DECEMBER		= ":%CORE_DECEMBER";

  	public static final String SLAB_TODAY               = ":%CORE_TODAY";
  	public static final String SLAB_WC                  = ":%CORE_WC";
  	public static final String SLAB_WE                  = ":%CORE_WE";
  	public static final String SLAB_MC                  = ":%CORE_MC";
  	public static final String SLAB_ME                  = ":%CORE_ME";
  	public static final String SLAB_PC                  = ":%CORE_PC";
  	public static final String SLAB_PE                  = ":%CORE_PE";
  	/**
  	 * Short month-name labels. May uses CORE_SMAY because CORE_MAY is already used by SLAB_MAY.
  	 */
  	public static final String SLAB_JAN                 = ":%CORE_JAN";
  	public static final String SLAB_FEB                 = ":%CORE_FEB";
  	public static final String SLAB_MAR                 = ":%CORE_MAR";
  	public static final String SLAB_APR                 = ":%CORE_APR";
  	public static final String SLAB_SMAY                = ":%CORE_SMAY";
  	public static final String SLAB_JUN                 = ":%CORE_JUN";
  	public static final String SLAB_JUL                 = ":%CORE_JUL";
  	public static final String SLAB_AUG                 = ":%CORE_AUG";
  	public static final String SLAB_SEP                 = ":%CORE_SEP";
  	public static final String SLAB_OCT                 = ":%CORE_OCT";
  	public static final String SLAB_NOV                 = ":%CORE_NOV";
  	public static final String SLAB_DEC                 = ":%CORE_DEC";
  	
  	/**
  	 * Term-type labels with no arguments. The two LASTCODE keys differ in their middle part, TERM
  	 * against DATERULE.
  	 */
  	public static final String SLAB_TERM_RELDAY         = ":%CORE_TERM_RELDAY";
  	public static final String SLAB_TERM_RELMONTH       = ":%CORE_TERM_RELMONTH";
  	public static final String SLAB_TERM_WORKINGDAY     = ":%CORE_TERM_WORKINGDAY";
  	public static final String SLAB_TERM_INPUTDAY        = ":%CORE_TERM_INPUTDAY";
  	public static final String SLAB_TERM_ENDOFMONTH      = ":%CORE_TERM_ENDOFMONTH";
    public static final String SLAB_TERM_LASTCODE        = ":%CORE_TERM_LASTCODE";
    public static final String SLAB_DATERULE_LASTCODE    = ":%CORE_DATERULE_LASTCODE";

    public static final String SLAB_TERM_DESC_D         = ":%CORE_TERM_DESC_D:I";
    public static final String SLAB_TERM_DESC_I         = ":%CORE_TERM_DESC_I:I";
    public static final String SLAB_TERM_DESC_E         = ":%CORE_TERM_DESC_E:I";
    public static final String SLAB_TERM_DESC_M         = ":%CORE_TERM_DESC_M:I";
    public static final String SLAB_TERM_DESC_MMDD      = ":%CORE_TERM_DESC_MMDD:I:I";
    public static final String SLAB_TERM_DESC_MMLL      = ":%CORE_TERM_DESC_MMLL:I";
    
    /**
     * Labels for number symbols. The spelling SEPERATOR matches the key value, so it must not be
     * changed on one side only.
     */
    public static final String SLAB_NUM_PLUS            = ":%CORE_NUM_PLUS";
    public static final String SLAB_NUM_MINUS           = ":%CORE_NUM_MINUS";
    public static final String SLAB_NUM_DECIMAL         = ":%CORE_NUM_DECIMAL";
    public static final String SLAB_NUM_SEPERATOR       = ":%CORE_NUM_SEPERATOR";
    
    public static final String SLAB_TERM_RELPERIOD       = ":%CORE_TERM_RELPERIOD";
    
    /**
     * Each takes the text it rejected as its single string argument.
     */
    public static final String EMSG_INVALID_PHASING      = ":%CORE_INVALID_PHASING:$";
    public static final String EMSG_INVALID_DATERULE     = ":%CORE_INVALID_DATERULE:$";
    
    public static final String EMSG_APPBUS_NO_LOGICAL    = ":%CORE_APPBUS_NO_LOGICAL:$";
    
    public static final String SLAB_WORKING_DAY          = ":%CORE_WORKING_DAY";

  	/**
  	 * Labels with no arguments, like the group above.
  	 */
  	public static final String SLAB_YC          = ":%CORE_YC";
  	public static final String SLAB_YE          = ":%CORE_YE";
  	public static final String SLAB_FC          = ":%CORE_FC";
  	public static final String SLAB_FE          = ":%CORE_FE";
  	public static final String SLAB_TC          = ":%CORE_TC";
  	public static final String SLAB_TE          = ":%CORE_TE";

  	public static final String SLAB_DAY_UNIT    = ":%CORE_DAY_UNIT";

  	public static final String EMSG_NO_TRAILING_SPC = ":%CORE_NO_TRAILING_SPC";

    public static final String SLAB_INV_PASS_LEN = ":%CORE_INV_PASS_LEN:I:I";

    /**
     * A string followed by an integer, in that order.
     */
    public static final String EMSG_STRING_TOO_LONG = ":%CORE_STRING_TOO_LONG:$:I";	
    public static final String XML_OPEN = ":%CORE_XML_OPEN:$";
    public static final String XML_WRITE = ":%CORE_XML_WRITE:$";
    public static final String XML_DUMP = ":%CORE_XML_DUMP";

    /**
     * Two string arguments. The client and server keys below take a third, integer argument after
     * the two strings.
     */
    public static final String CORE_INVALID_VERSION = ":%CORE_INVALID_VERSION:$:$";
  	public static final String CORE_INVALID_CLIENT = ":%CORE_INVALID_CLIENT:$:$:I";
  	public static final String CORE_INVALID_SERVER = ":%CORE_INVALID_SERVER:$:$:I";

    /**
     * Two string arguments.
     */
    public static final String CORE_PATTERN_FORMAT_INVALID = ":%CORE_PATTERN_FORMAT_INVALID:$:$";
    
    public static final String CORE_EXT_ERROR              = ":%CORE_EXT_ERROR:$";
    
    /**
     * Each file or directory message takes one string argument.
     */
    public static final String EMSG_FILE_SAVE       = ":%CORE_EMSG_FILE_SAVE:$";
    public static final String EMSG_FILE_LOAD       = ":%CORE_EMSG_FILE_LOAD:$";
    public static final String EMSG_DIRECTORY_CHECK = ":%CORE_EMSG_DIRECTORY_CHECK:$";
    
    /**
     * EMSG_OPTION_INVALID and EMSG_INVALID_OPTION are separate keys, CORE_OPTION_INVALID and
     * CORE_INVALID_OPTION. Each takes one string argument.
     */
    public static final String EMSG_OPTION_INVALID = ":%CORE_OPTION_INVALID:$";
    public static final String EMSG_INVALID_OPTION = ":%CORE_INVALID_OPTION:$";
    public static final String EMSG_REQUIRED_OPTION_NOT_SPECIFIED = ":%CORE_REQUIRED_OPTION_NOT_SPECIFIED:$";

    public static final String SLAB_PERIOD_MIN_YEAR = ":%CORE_PERIOD_MIN_YEAR";

    public static final String EMSG_INVALID_URI = ":%CORE_EMSG_INVALID_URI:$";
    
    /**
     * No arguments.
     */
    public static final String CORE_LDAP_CLIENT_UNABLE_TO_LOG_IN = ":%CORE_LDAP_CLIENT_UNABLE_TO_LOG_IN";
    
    public static final String CORE_SERVER_AVAILABLE = ":%CORE_SERVER_AVAILABLE:$";
    /**
     * Three arguments in the order string, integer, string. Swapping them would no longer match
     * the suffix order.
     */
    public static final String CORE_ERROR_QUERYING_NS = ":%CORE_ERROR_QUERYING_NS:$:I:$";
    /**
     * The three availability keys that follow each take one string argument.
     */
    public static final String CORE_SERVER_NOT_AVAILABLE_SLEEPING = ":%CORE_SERVER_NOT_AVAILABLE_SLEEPING:$";    
    public static final String CORE_SERVER_NOT_AVAILABLE_POLLING = ":%CORE_SERVER_NOT_AVAILABLE_POLLING:$";    
    public static final String CORE_SERVER_NOT_AVAILABLE_GIVEUP = ":%CORE_SERVER_NOT_AVAILABLE_GIVEUP:$";    

    /**
     * No arguments.
     */
    public static final String CORE_INVALID_DIGITAL_SIGNATURE = ":%CORE_INVALID_DIGITAL_SIGNATURE";
}
