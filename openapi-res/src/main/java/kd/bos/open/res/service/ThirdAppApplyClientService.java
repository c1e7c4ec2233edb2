/*
 * Declares lookups of third-party app authorization application records, either by cloud account
 * set ID or by a query object whose result comes wrapped in an ApiCommonResult; ResourceClientUtil
 * reaches findThirdAppApply through a dispatched call by service and method name.
 */
package kd.bos.open.res.service;

import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.open.res.model.ThirdAppApplyInfoDto;
import kd.bos.service.authorize.model.ApiCommonResult;

public interface ThirdAppApplyClientService {

	/**
	 * 使用云端帐套ID查询三方应用授权申请记录
	 * @param accountId 云端帐套ID
	 */
	ThirdAppApplyDto findThirdAppApply(String accountId);

	/**
	 * 查询三方应用授权申请记录
	 * @param thirdAppApply 查询条件
	 */
	ApiCommonResult<ThirdAppApplyDto> findThirdAppApplyInfo(ThirdAppApplyInfoDto thirdAppApply);
}
