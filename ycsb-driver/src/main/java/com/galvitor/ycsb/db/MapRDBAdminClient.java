/*
 * Command-line Hadoop Tool for table administration, of which only table creation is carried out.
 * run parses generic -D options into the configuration and takes the operation and table path from
 * the two remaining arguments. It then reads family, type, key prefix, region count and
 * multi-family settings from the configuration, with defaults, before run0 dispatches. Creation
 * builds a table descriptor and pre-splits the table with keys from getSplits.
 */
package com.galvitor.ycsb.db;

import com.galvitor.db.Admin;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.TableExistsException;
import com.galvitor.db.impl.MapRDBImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapRDBAdminClient extends Configured implements Tool {

private static final Logger _logger = LoggerFactory.getLogger(MapRDBAdminClient.class) ;

/**
 * Only CREATE is acted on; the other values parse but make run0 return 1.
 */
public enum Operation {
  CREATE,
  DROP,
  ENABLE,
  DISABLE;
  }

  public int run(String args[])
    throws Exception
  {
    // Exactly two arguments must remain after the -D options, the operation first and then the
    // table path; otherwise usage is printed and 1 is returned.
    String[] otherArgs = new GenericOptionsParser(getConf(), args).getRemainingArgs();
    if ((otherArgs == null) || (otherArgs.length != 2)) {
      usage();
      return 1;
    }

    tablename_ = otherArgs[1];
    // Matching is case-insensitive, and an unknown name makes valueOf throw
    // IllegalArgumentException.
    operation_ = Operation.valueOf(otherArgs[0].toUpperCase());
    family_ = getConf().get(PARAM_NAME_FAMILY, PARAM_NAME_FAMILY_DEFAULT);
    type_ = getConf().get(PARAM_NAME_TYPE, PARAM_NAME_TYPE_DEFAULT).toUpperCase();
    key_prefix_ = getConf().get(PARAM_NAME_KEY_PREFIX, PARAM_NAME_KEY_PREFIX_DEFAULT);
    // num_regions counts regions, and N regions need N-1 split keys, so the default of 100 gives
    // 99; num_regions must be at least 1.
    num_splits_ = getConf().getInt(PARAM_NAME_NUM_REGIONS, PARAM_NAME_NUM_REGIONS_DEFAULT) - 1;
    multicf_ = getConf().getBoolean(PARAM_NAME_MULTICF, PARAM_NAME_MULTICF_DEFAULT);

    return run0();
    }


    protected int run0() throws IOException {

        switch (operation_) {
            case CREATE:
                return createTable();
            default:
                break;
        }
        return 1 ;
    }


    /**
     * Create a MapR table with an uncompressed default column family, plus an
     * uncompressed in-memory family for "field0" when multicf is set.
     *
     * @throws IOException
     * @throws DBException
     */
    private int createTable()
        throws IOException
    {

        // An existing table yields exit code 1 without an exception.
        if (MapRDBImpl.tableExists(tablename_)) {
            _logger.error("Table: {} already exists.", tablename_);
            return 1 ;
        }

        _logger.info("Creating table: {} with column family: {} and total {} regions.", tablename_, family_, (num_splits_ + 1));
        try {
            Admin admin = MapRDBImpl.newAdmin(getConf());

            TableDescriptor tableDescriptor = MapRDBImpl.newTableDescriptor().setPath(tablename_);

            FamilyDescriptor familyDesc =
                MapRDBImpl.newDefaultFamilyDescriptor()
                                                  .setCompression(FamilyDescriptor.Compression.None);
            tableDescriptor.addFamily(familyDesc);

            if (multicf_) {
                FamilyDescriptor familyDesc2 =
                        MapRDBImpl.newFamilyDescriptor("cfother", "field0")
                                .setCompression(FamilyDescriptor.Compression.None)
                                .setInMemory(true);
                tableDescriptor.addFamily(familyDesc2);
            }

            admin.createTable(tableDescriptor, getSplits());

            _logger.info("Table: {} created successfully", tablename_);
            return 0 ;
        }
        catch (TableExistsException e) {
            _logger.error("Error creating table: " + tablename_ + ".\n" + e.getMessage());
            throw e;
        }
        catch (DBException e) {
            _logger.error("Error creating table: " + tablename_ + ".\n" + e.getMessage());
            throw e;
        }
    }


  protected void usage()
  {
    System.out.println("MapRDBAdminClient 1.0\n" +
      "Usage:\n");
    System.out.println(getClass().getName() + " [-Doption=value]... <operation> <table_path>");
  }

  private static final int PARAM_NAME_NUM_REGIONS_DEFAULT = 100;

  private static final String PARAM_NAME_NUM_REGIONS = "num_regions";

  private static final String PARAM_NAME_FAMILY = "family";

  private static final String PARAM_NAME_TYPE = "type";

  private static final String PARAM_NAME_KEY_PREFIX = "key_prefix";

  private static final String PARAM_NAME_MULTICF = "multicf";

  private static final String PARAM_NAME_FAMILY_DEFAULT = "default";

  private static final String PARAM_NAME_TYPE_DEFAULT = "json";

  private static final String PARAM_NAME_KEY_PREFIX_DEFAULT = "user";

  private static final boolean PARAM_NAME_MULTICF_DEFAULT = false;

  protected int num_splits_;
  protected String tablename_;
  protected String family_;
  protected String type_;
  protected String key_prefix_;
  protected boolean multicf_;
  protected Operation operation_;

  /**
   * Split keys step evenly through the seven-digit range 1000000 to 9999999. With num_regions 4,
   * num_splits_ is 3 and delta is 8999999/3 = 2999999, giving user3999999, user6999998 and
   * user9999997 for the default prefix.
   */
  protected String[] getSplits() {
    long start = 1000000L;
    long end = 9999999L;
    // Math.max avoids dividing by zero when num_regions is 1; the loop then adds nothing and an
    // empty array is returned.
    long delta = (end - start) / Math.max(num_splits_, 1);
    List<String> splitKeys = new ArrayList<String>();
    long split = start;
    for (int i = 0; i < num_splits_; i++) {
      split += delta;
      splitKeys.add(key_prefix_ + split);
    }

    // Every number has seven digits, so string order matches numeric order and the sort gives the
    // same ascending order as the numbers.
    Collections.sort(splitKeys);
    _logger.info("Split keys: {}", splitKeys);
    String[] splits = new String[num_splits_];
    int i = 0;
    for (String key : splitKeys) {
      splits[i++] = key;
    }

    return splits;
  }

    public static void main(final String[] args) throws InterruptedException, ExecutionException, Exception {

        _logger.info("Starting MapRDBAdminClient");

        int ret = ToolRunner.run(new MapRDBAdminClient(), args);
        System.exit(ret);
    }
}
