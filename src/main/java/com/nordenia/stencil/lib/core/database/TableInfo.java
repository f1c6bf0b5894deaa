/*
 * Groups the local table names. Each nested interface extends its StencilContract counterpart and
 * adds only TABLENAME. The values polls, polls_options and settings match the literal names
 * written in PollsDAOImp and SettingsDAOImp, so renaming a table means changing both places.
 */
package com.nordenia.stencil.lib.core.database;

import com.nordenia.stencil.lib.core.provider.StencilContract;

public interface TableInfo extends StencilContract {
	
	public interface AssetTableInfo extends StencilContract.AssetTableInfo {
		public static final String TABLENAME = "assets";
	}
	
	public interface CartTableInfo extends StencilContract.CartTableInfo {
		public static final String TABLENAME = "carts";
	}
	
	public interface CartItemTableInfo extends StencilContract.CartItemTableInfo {
		public static final String TABLENAME = "cart_items";
	}
	
	public interface PollTableInfo extends StencilContract.PollTableInfo {
		public static final String TABLENAME = "polls";
	}
	
	public interface PollOptionTableInfo extends StencilContract.PollOptionTableInfo {
		public static final String TABLENAME = "polls_options";
	}
	
	public interface SettingsTableInfo extends StencilContract.SettingsTableInfo {
		public static final String TABLENAME = "settings";
	}
	
	public interface ProductTableInfo extends StencilContract.ProductTableInfo {
		public static final String TABLENAME = "products";
	}
	
	public interface PriceTableInfo extends StencilContract.PriceTableInfo {
		public static final String TABLENAME = "prices_lists";
	}
	
	public interface ReportsTableInfo extends StencilContract.ReportsTableInfo {
		public static final String TABLENAME = "reports";
		
		/**
		 * The column list for reading reports. Each name carries the table prefix, so it stays
		 * unambiguous in a query that names other tables too.
		 */
		public interface ReportsQuery {
	        public static final String PROJECTION[] = {
	            "reports._id",
	            "reports.reportDate",
	            "reports.reportType",
	            "reports.reportJson",
	        };
	        
	        /**
	         * Cursor indexes in PROJECTION order, from ROWID for reports._id at 0 to JSON for
	         * reports.reportJson at 3. Reordering PROJECTION means changing these as well.
	         */
	        public static final int ROWID     = 0;
	        public static final int DATE  	  = 1;
	        public static final int TYPE	  = 2;
	        public static final int JSON 	  = 3;

        }
	}
}
