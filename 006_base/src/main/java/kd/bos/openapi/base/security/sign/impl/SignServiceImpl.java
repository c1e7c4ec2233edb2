package kd.bos.openapi.base.security.sign.impl;

import kd.bos.openapi.base.security.sign.SignService;

public class SignServiceImpl implements SignService {
}
