-- Stand-in schema of the hsbs app's tables on the "swc" route (H2): the payroll templates read by SQL.
CREATE TABLE IF NOT EXISTS T_HSBS_PAYROLLACTGTPL (
    FID BIGINT NOT NULL PRIMARY KEY,
    FNUMBER VARCHAR(100),
    FBIZAPPID VARCHAR(50)
);
