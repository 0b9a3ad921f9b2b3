-- 掌医小程序后台的数据库表（MySQL / MariaDB）

CREATE TABLE `sys_config` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `key` VARCHAR(64) NOT NULL UNIQUE,
  `value` TEXT NOT NULL DEFAULT '',
  `remark` VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE `article` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `categoryId` INT NOT NULL DEFAULT 0,
  `categoryName` VARCHAR(64) NOT NULL DEFAULT '',
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  `summary` VARCHAR(512) NOT NULL DEFAULT '',
  `content` TEXT NOT NULL DEFAULT '',
  `createTime` DATETIME,
  `updateTime` DATETIME
);

CREATE TABLE `banner` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `title` VARCHAR(255),
  `image` VARCHAR(512),
  `url` VARCHAR(512),
  `position` INT NOT NULL DEFAULT 0,
  `enabled` TINYINT(1) NOT NULL DEFAULT 1,
  `sort` INT NOT NULL DEFAULT 0
);

CREATE TABLE `brief_news` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `title` VARCHAR(255),
  `content` TEXT,
  `state` INT NOT NULL DEFAULT 1,
  `sort` INT NOT NULL DEFAULT 0
);

CREATE TABLE `department` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `code` VARCHAR(64) NOT NULL DEFAULT '',
  `name` VARCHAR(64) NOT NULL DEFAULT '',
  `address` VARCHAR(255) NOT NULL DEFAULT '',
  `intro` TEXT NOT NULL DEFAULT '',
  `sortNo` INT NOT NULL DEFAULT 0,
  `simplePinyin` VARCHAR(64) NOT NULL DEFAULT '',
  `fullPinyin` VARCHAR(255) NOT NULL DEFAULT '',
  `state` INT NOT NULL DEFAULT 0,
  `createTime` DATETIME,
  `updateTime` DATETIME
);

CREATE TABLE `doctor` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `departmentId` INT NOT NULL DEFAULT 0,
  `departmentName` VARCHAR(64),
  `name` VARCHAR(64) NOT NULL DEFAULT '',
  `photo` VARCHAR(512) NOT NULL DEFAULT '',
  `title` VARCHAR(64) NOT NULL DEFAULT '',
  `expertise` TEXT NOT NULL DEFAULT '',
  `intro` TEXT NOT NULL DEFAULT '',
  `sortNo` INT NOT NULL DEFAULT 0,
  `createTime` DATETIME,
  `updateTime` DATETIME
);

CREATE TABLE `room` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `house` VARCHAR(64) NOT NULL,
  `floor` VARCHAR(64) NOT NULL,
  `name` VARCHAR(64) NOT NULL,
  `sortNo` VARCHAR(32)
);

CREATE TABLE `subject` (
  `code` VARCHAR(64) PRIMARY KEY,
  `name` VARCHAR(64) NOT NULL DEFAULT '',
  `namePinyin` VARCHAR(255) NOT NULL DEFAULT '',
  `namePinyinFirst` VARCHAR(64) NOT NULL DEFAULT '',
  `sortNo` INT NOT NULL DEFAULT 0
);

CREATE TABLE `dicts` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `value` VARCHAR(64) NOT NULL DEFAULT '',
  `name` VARCHAR(64) NOT NULL DEFAULT '',
  `object` VARCHAR(64) NOT NULL DEFAULT '',
  `field` VARCHAR(64) NOT NULL DEFAULT '',
  `ext` VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE `patient` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `patientId` VARCHAR(64) NOT NULL DEFAULT '',
  `jzCardNo` VARCHAR(64) NOT NULL DEFAULT '',
  `zhuyuanNo` VARCHAR(64) NOT NULL DEFAULT '',
  `zhuyuanVisitId` VARCHAR(64),
  `name` VARCHAR(64) NOT NULL DEFAULT '',
  `mobile` VARCHAR(32) NOT NULL DEFAULT '',
  `openid` VARCHAR(64) NOT NULL DEFAULT '',
  `mpOpenid` VARCHAR(64),
  `unionid` VARCHAR(64),
  `idCardNo` VARCHAR(32) NOT NULL DEFAULT '',
  `empi` VARCHAR(64),
  `erhcCardNo` VARCHAR(64),
  `active` TINYINT(1) NOT NULL DEFAULT 0,
  `createTime` DATETIME
);

CREATE TABLE `wxsession` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `sid` VARCHAR(64) NOT NULL UNIQUE,
  `openid` VARCHAR(64),
  `unionid` VARCHAR(64),
  `mpOpenid` VARCHAR(64),
  `sessionKey` VARCHAR(128),
  `createTime` DATETIME
);

CREATE TABLE `feedback` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `title` VARCHAR(255),
  `content` TEXT,
  `contact` VARCHAR(128),
  `replyContent` TEXT,
  `openid` VARCHAR(64),
  `createTime` DATETIME,
  `replyTime` DATETIME
);

CREATE TABLE `attachment` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(255) NOT NULL DEFAULT '',
  `uploaderCardNo` VARCHAR(64) NOT NULL DEFAULT ''
);

CREATE TABLE `medical_record_application` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `jzCardNo` VARCHAR(64),
  `openid` VARCHAR(64),
  `patientName` VARCHAR(64),
  `zhuyuanNo` VARCHAR(64),
  `idCardNo` VARCHAR(32),
  `idCardFrontName` VARCHAR(255),
  `idCardBackName` VARCHAR(255),
  `idCardHandName` VARCHAR(255),
  `printScopeOne` VARCHAR(255),
  `printScopeTwo` VARCHAR(255),
  `remark` VARCHAR(512),
  `status` INT NOT NULL DEFAULT 0,
  `refuseComment` VARCHAR(512),
  `expressNo` VARCHAR(64),
  `createTime` DATETIME,
  `updateTime` DATETIME
);

CREATE TABLE `wx_subscribe_message` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `templateId` VARCHAR(128),
  `openid` VARCHAR(64),
  `data` TEXT,
  `type` VARCHAR(32),
  `companionId` VARCHAR(64),
  `sendTime` DATETIME,
  `sendStatus` INT,
  `error` TEXT
);

CREATE TABLE `wxpayment` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `createTime` DATETIME,
  `type` INT,
  `openid` VARCHAR(64),
  `mpOpenid` VARCHAR(64),
  `unionid` VARCHAR(64),
  `patientId` VARCHAR(64),
  `jzCardNo` VARCHAR(64),
  `zhuyuanNo` VARCHAR(64),
  `outTradeNo` VARCHAR(32) NOT NULL UNIQUE,
  `totalFee` INT,
  `unifiedOrderRequest` TEXT,
  `mpOrderResult` TEXT,
  `transactionId` VARCHAR(64),
  `hisReceiptNo` VARCHAR(64),
  `hisErrorMsg` VARCHAR(512),
  `exrefund` INT,
  `unrefund` INT,
  `tradeStateDesc` VARCHAR(255),
  `bankType` VARCHAR(32),
  `remark` VARCHAR(255),
  `manualHisRechargeState` INT NOT NULL DEFAULT 0
);

CREATE TABLE `wxrefund` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `type` INT,
  `createTime` DATETIME,
  `openid` VARCHAR(64),
  `mpOpenid` VARCHAR(64),
  `unionid` VARCHAR(64),
  `jzCardNo` VARCHAR(64),
  `patientId` VARCHAR(64),
  `hisReceiptNo` VARCHAR(64),
  `hisRefundNo` VARCHAR(64),
  `hisRefundState` VARCHAR(255),
  `outTradeNo` VARCHAR(32),
  `outRefundNo` VARCHAR(64),
  `transactionId` VARCHAR(64),
  `refundId` VARCHAR(64),
  `totalAmount` INT,
  `amount` INT,
  `refundRecvAccount` VARCHAR(128),
  `refundStatus` VARCHAR(32),
  `refundSuccessTime` VARCHAR(32),
  `manualWxRefundState` INT NOT NULL DEFAULT 0
);

CREATE TABLE `wxcheck` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `date` DATE NOT NULL UNIQUE,
  `wxPayAmount` DECIMAL(12, 2),
  `wxRefundAmount` DECIMAL(12, 2),
  `wxNetIn` DECIMAL(12, 2),
  `hisPayQuantity` INT,
  `hisPayAmount` DECIMAL(12, 2),
  `hisRefundQuantity` INT,
  `hisRefundAmount` DECIMAL(12, 2),
  `hisNetIn` DECIMAL(12, 2),
  `payState` INT,
  `payDiff` DECIMAL(12, 2),
  `refundState` INT,
  `refundDiff` DECIMAL(12, 2),
  `remark` VARCHAR(512)
);
