/*
 * Checks a login against the first row of USER_INFO and the submitted USER_PW. It rejects missing
 * users and users whose PASSWORD_FAIL_CNT has reached FAIL_MAX_CNT, decides whether the password
 * is an original or a temporary one, checks the matching validity period, then compares encrypted
 * passwords. Each rejection after the fail-count check adds one to the count and writes it through
 * "glue_security.fail.update" before throwing PosSecurityLoaderException. On success the count is
 * reset, the temporary expiration date is cleared, and TEMP_PASS_USER is put in the context for
 * later steps.
 */
package com.zentalin.glue.mes.activity;

import com.bravatro.glue.security.ext.sso.SapSSO;
import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSetImpl;
import com.zentalin.glue.web.security.SecurityConstants;
import com.zentalin.glue.web.security.exception.PosSecurityLoaderException;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class CheckAuth extends PosActivity implements SecurityConstants {

	@Override
	public String runActivity(PosContext ctx) {

		PosGenericDao dao = getDao(getProperty("dao"));
		PosRowSetImpl userRowSet = (PosRowSetImpl)ctx.get("USER_INFO");
		PosRow userRow = null;

		logger.logInfo("====== 1. 사용자 ID 체크 ======");

		//사용자 ID가 없는 경우
		if (userRowSet == null || userRowSet.count() == 0) {
			throw new PosSecurityLoaderException("사용자 아이디가 존재하지 않습니다.");
		}
		userRow = (PosRow)userRowSet.get(0);

		logger.logInfo("====== 2. 비밀번호 오류 횟수 체크 ======");
		BigDecimal passFailCnt = (BigDecimal)userRow.getAttribute("PASSWORD_FAIL_CNT");

		// 비밀번호 오류 횟수가 없는 경우 따로 업데이트하지 않음.
		passFailCnt = (passFailCnt == null)? BigDecimal.ZERO : passFailCnt;
		logger.logInfo("비밀번호 오류 횟수(현재 누적) : " + passFailCnt);

		// A locked user is refused before the password is looked at, and this refusal does not
		// raise the count further.
		if (passFailCnt.compareTo(FAIL_MAX_CNT) >= 0) {
			logger.logError("비밀번호 오류 횟수 초과입니다.");
			logger.logError("(오류 횟수: "+passFailCnt+"/"+FAIL_MAX_CNT+")");
			throw new PosSecurityLoaderException("비밀번호 오류 횟수 초과입니다."
					+" (오류 횟수: "+passFailCnt+"/"+FAIL_MAX_CNT+")");
		}
		
		logger.logInfo("====== 3. 기존 비밀번호 여부 체크 ======");
		// USER_PW is a parameter array; only its first value is checked.
		String vPW = ((String[])ctx.get("USER_PW"))[0];
		String enVPW = "";
		String enROW = "";
		boolean isOrigin = isOriginPassword(vPW);

		//비교 대상 값 설정 작업
		if (isOrigin) {
			//기존 비밀번호인 경우
			enVPW = SapSSO.encrypt(vPW.toUpperCase());
			enROW = (String)userRow.getAttribute("ENCRYPTED_FOUNDATION_PASSWORD");
			
			logger.logInfo("기존 비밀번호");
		} else {
			//임시 비밀번호인 경우
			enVPW = SapSSO.encrypt(vPW);
			enROW = (String)userRow.getAttribute("ENCRYPTED_TEMPORARY_PASSWORD");
			
			logger.logInfo("임시 비밀번호");
		}
		
		logger.logInfo("====== 4. 유효기간 만료  체크 ======");
		
		String userNo = (String)userRow.getAttribute("USER_NO");
		Timestamp current = new Timestamp(System.currentTimeMillis());
		PosParameter param = new PosParameter();
		//기존 비밀번호와 임시 비밀번호에 따라 유효기간 비교 대상 선정
		if (isOrigin) {
			//기존 비밀번호인 경우: 사용기간 만료 확인
			Timestamp sTime = (Timestamp)userRow.getAttribute("START_ACTIVE_DATE");
			Timestamp eTime = (Timestamp)userRow.getAttribute("END_ACTIVE_DATE");

			// START_ACTIVE_DATE must be non-null; a null END_ACTIVE_DATE means no end date, and
			// both bounds are exclusive of the current instant.
			if (sTime.before(current) && (eTime == null || eTime.after(current))) {
				//사용기간 정상
			} else {
				// E.g. a stored count of 2 is written back as 3 and shown as "3/" plus the maximum
				// in the message.
				passFailCnt = passFailCnt.add(BigDecimal.ONE);
				logger.logError("사용 기간이 만료된 사용자입니다.");
				logger.logError("(오류 횟수: "+passFailCnt+"/"+FAIL_MAX_CNT+")");
				//오류 횟수 업데이트 공통 작업
				param = getFailCntParam(userNo, passFailCnt);
				dao.update("glue_security.fail.update",param);
				
				throw new PosSecurityLoaderException("사용 기간이 만료된 사용자입니다."
						+ " (오류 횟수: "+passFailCnt+"/"+FAIL_MAX_CNT+")");
			}
		} else {
			//임시 비밀번호인 경우: 임시 비밀번호 유효시간 확인
			Timestamp tempExp = (Timestamp)userRow.getAttribute("TEMPORARY_EXPIRATION_DATE");

			// A null expiration counts as expired, so once step 7 below clears it, a temporary
			// password is refused until a new expiration date is set.
			if (tempExp == null || current.after(tempExp)) {
				//임시 비밀번호 사용 시간 만료
				passFailCnt = passFailCnt.add(BigDecimal.ONE);
				logger.logError("임시 비밀번호 유효기간이 만료되었습니다.");
				logger.logError("(오류 횟수: "+passFailCnt+"/"+FAIL_MAX_CNT+")");
				//오류 횟수 업데이트 공통 작업
				param = getFailCntParam(userNo, passFailCnt);
				dao.update("glue_security.fail.update",param);
				
				throw new PosSecurityLoaderException("임시 비밀번호 유효기간이 만료되었습니다."
						+ " (오류 횟수: "+passFailCnt+"/"+FAIL_MAX_CNT+")");
			}
		}

		logger.logInfo("====== 5. 비밀번호 체크 ======");
		// Compares ciphertexts, relying on SapSSO.encrypt giving the same output for the same
		// input.
		if ( !enVPW.equals(enROW)) {
			passFailCnt = passFailCnt.add(BigDecimal.ONE);
			logger.logError("비밀번호가 일치하지 않습니다.");
			logger.logError("(오류 횟수: "+passFailCnt+"/"+FAIL_MAX_CNT+")");

			param = getFailCntParam(userNo, passFailCnt);
			dao.update("glue_security.fail.update",param);
			throw new PosSecurityLoaderException("비밀번호가 일치하지 않습니다. "
					+"(오류 횟수: "+passFailCnt+"/"+FAIL_MAX_CNT+")");
		}

		logger.logInfo("====== 6. 비밀번호 오류 횟수 초기화 ======");
		if (passFailCnt.compareTo(BigDecimal.ZERO) > 0) {
			param = getFailCntParam(userNo, BigDecimal.ZERO);
			dao.update("glue_security.fail.update",param);
			
			logger.logInfo("비밀번호 오류 횟수 초기화 처리");
		}
		
		logger.logInfo("====== 7. 임시 비밀번호 만료일 초기화 ======");
		
		param = new PosParameter();
		
		param.setNamedParamter("USER_NO",userNo);
		param.setNamedParamter("TEMPORARY_EXPIRATION_DATE",null);
		param.setNamedParamter("PROGRAM_ID", this.getClass().getSimpleName());
		
		// Runs for both password kinds, so any successful login clears TEMPORARY_EXPIRATION_DATE.
		dao.update("glue_security.restore.expration",param);
		
		logger.logInfo("임시 비밀번호 만료일 초기화 처리");

		// 임시 비밀번호 사용자 여부
		ctx.put("TEMP_PASS_USER", !isOrigin);

		return "success";
	}


	/**
	 * Temporary passwords are recognised by a fixed marker prefix, either in plain form or as its
	 * encrypted hex form; every other value counts as an original password.
	 */
	public boolean isOriginPassword(String pw) {
		boolean result = false;

		if ( pw.startsWith("~@$^!#%&") || pw.startsWith(SapSSO.encrypt("~@$^!#%&"))) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * PROGRAM_ID is the simple class name, "CheckAuth", so rows updated here record which step
	 * changed them.
	 */
	public PosParameter getFailCntParam(String userNo, BigDecimal passFailCnt) {
		PosParameter param = new PosParameter();
		param.setNamedParamter("USER_NO",userNo);
		param.setNamedParamter("PASSWORD_FAIL_CNT",passFailCnt);
		param.setNamedParamter("PROGRAM_ID", this.getClass().getSimpleName());

		return param;
	}
}
