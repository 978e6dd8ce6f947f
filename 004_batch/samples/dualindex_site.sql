-- A site's dual index fields and rule (IrisBatch): the rows a site administrator puts in the dual
-- index tables after the first start. The rule starts disabled: IRIS_UPDATE_DUAL_INDEX_RULES
-- (dualindex_rules.hda) enables it and links its fields.
INSERT INTO DUAL_INDEX_FIELD (FIELD_ID, UCM_FIELD_NAME) VALUES (1, 'xClientNumber');
INSERT INTO DUAL_INDEX_FIELD (FIELD_ID, UCM_FIELD_NAME) VALUES (2, 'xAmount');
INSERT INTO DUAL_INDEX_RULE (DUAL_INDEX_RULE_ID, DOCUMENT_CLASS, IS_ENABLED) VALUES (1, 'Invoice', 0);
