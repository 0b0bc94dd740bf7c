-- Tables on route scm that the order release checks read.
CREATE TABLE IF NOT EXISTS t_pom_mftorderentry_s (fid BIGINT, fbillno VARCHAR(80), forderid BIGINT, forderentryid BIGINT, fentryid BIGINT);
CREATE TABLE IF NOT EXISTS t_pom_manustockentry (fentryid BIGINT, factissueqty DECIMAL(23, 10));
CREATE TABLE IF NOT EXISTS t_pom_manustockentry_a (fentryid BIGINT, frejectedqty DECIMAL(23, 10), ffeedingqty DECIMAL(23, 10), fallotqty DECIMAL(23, 10));
CREATE TABLE IF NOT EXISTS t_pom_mftorderentry_m (fid BIGINT, fbillno VARCHAR(80), fmanufactureorderid BIGINT, fmftentryseq BIGINT);
CREATE TABLE IF NOT EXISTS t_pom_manftechentry (fid BIGINT, foprtotalreportqty DECIMAL(23, 10), foprtotalqualifiedqty DECIMAL(23, 10), foprrepairedqty DECIMAL(23, 10));
CREATE TABLE IF NOT EXISTS t_pom_manftechentry_e (fid BIGINT, foprtotalreceiveqty DECIMAL(23, 10), foprtotaljunkqty DECIMAL(23, 10), foprtotalreworkqty DECIMAL(23, 10));
