package com.zentalin.glue.dao.manager;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Query 파일명 필터.
 *
 */
class PosQueryFileNameFilter implements FilenameFilter {

	PosQueryFileNameFilter(PosQueryLoader loader) {
		super();
	}

	/**
	 * Query 파일("-query.xml", "-query.glue_sql")인지 검사한다.
	 * 
	 * @param dir 디렉토리
	 * @param name 이름 
	 * @return boolean Query 파일명일 경우 true, 그렇지 않을 경우 false 반환
	 */
	public boolean accept(File dir, String name) {
		// Only the suffix is checked; the directory content is never read.
		if (dir == null) {
			return false;
		}

		if (name.endsWith(PosQueryLoader.QUERY_POSTPIX_NEW) || name.endsWith(PosQueryLoader.QUERY_POSTPIX)) {
			return true;
		}

		return false;
	}

}
