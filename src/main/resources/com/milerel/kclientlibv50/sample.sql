-- The sample project: form 1 with a grid of products and a check box.
CREATE TABLE PRODUCTS (CODE TEXT, NAME TEXT, PRICE REAL, STOCKED INTEGER);
INSERT INTO PRODUCTS VALUES ('A1', 'Apples', 1.5, 1), ('B2', 'Bread', 2.25, 0), ('C3', 'Cheese', 7, 1);
INSERT INTO MFFRM VALUES (1, 'Products', 320, 480);
INSERT INTO MFCTL (CTLID, CTLFRM, CTLGRD, CTLTYP, CTLX, CTLY, CTLW, CTLH, CTLTXT, CTLVAL) VALUES
  (10, 1, 0, 13, 10, 10, 300, 300, '', ''),
  (11, 1, 10, 1, 0, 0, 60, 20, '', ''),
  (12, 1, 10, 1, 60, 0, 120, 20, '', ''),
  (13, 1, 10, 1, 180, 0, 60, 20, '', ''),
  (14, 1, 10, 3, 240, 0, 40, 20, '', ''),
  (20, 1, 0, 3, 10, 320, 200, 30, 'Only stocked', '0');
INSERT INTO MFPRP VALUES (10, 'SOURCE', '2'), (10, 'CELLHEIGHT', '24'), (10, 'OPTIONS', 'X6'), (20, 'EVENTS', 'X8;X9');
INSERT INTO MFPTD (PTDIDC, PTDIDP, PTDSCI, PTDPAR, PTDORD, PTDTCT, PTDTPR, PTDIND) VALUES
  (10, 'PRODUCTS', 'CODE', 0, 1, 'CTRL(11)', 0, 1),
  (10, 'PRODUCTS', 'NAME', 0, 2, 'CTRL(12)', 0, 2),
  (10, 'PRODUCTS', 'PRICE', 0, 3, 'CTRL(13)', 2, 3),
  (10, 'PRODUCTS', 'STOCKED', 0, 4, 'CTRL(14)', 0, 4);
