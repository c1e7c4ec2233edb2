package kd.bos.openapi.base.security.encrypt.impl;

import kd.bos.openapi.base.security.encrypt.EncryptService;

public class EncryptServiceImpl implements EncryptService {
}
